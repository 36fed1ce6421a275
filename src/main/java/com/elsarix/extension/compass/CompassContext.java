/*
 * Serves as the runtime context that exposes native calls to the script side by name, and owns the
 * two sensor wrappers those calls act on. The handlers cast the context they receive back to this
 * class and reach the sensors through compassSensor and magneticFieldSensor. Each accessor creates
 * its wrapper on first use and keeps returning it afterwards. dispose unregisters whichever
 * wrappers exist, and dispatchEvent forwards status events while swallowing any failure.
 */
package com.elsarix.extension.compass;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.compass.functions.ImplementationFunction;
import com.elsarix.extension.compass.functions.IsSupportedFunction;
import com.elsarix.extension.compass.functions.RegisterFunction;
import com.elsarix.extension.compass.functions.UnregisterFunction;
import com.elsarix.extension.compass.functions.VersionFunction;
import com.elsarix.extension.compass.functions.authorisation.AuthorisationStatusFunction;
import com.elsarix.extension.compass.functions.authorisation.HasAuthorisationFunction;
import com.elsarix.extension.compass.functions.authorisation.RequestAuthorisationFunction;
import com.elsarix.extension.compass.functions.magneticFieldSensor.IsCalibratedDataAvailableFunction;
import com.elsarix.extension.compass.functions.magneticFieldSensor.IsRegisteredFunction;
import com.elsarix.extension.compass.functions.magneticFieldSensor.IsUncalibratedDataAvailableFunction;

import java.util.HashMap;
import java.util.Map;

public class CompassContext extends FREContext implements IExtensionContext
{

	public static String				IMPLEMENTATION 				= "Android";

	public static String				VERSION 					= "2.1";

	public boolean						enabled 					= true;

	
	////////////////////////////////////////////////////////
	//  FUNCTIONS
	//
	
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A new map, with new handler objects, is built on every call; the keys are the names the
		// script side calls.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put( "isSupported", 				new IsSupportedFunction( ) );
		functions.put( "version", 					new VersionFunction( ) );		
		functions.put( "implementation", 			new ImplementationFunction( ) );
		
		functions.put( "hasAuthorisation", 			new HasAuthorisationFunction() );
		functions.put( "authorisationStatus", 		new AuthorisationStatusFunction() );
		functions.put( "requestAuthorisation", 		new RequestAuthorisationFunction() );

		functions.put( "register",					new RegisterFunction( ) );
		functions.put( "unregister",				new UnregisterFunction( ) );
		
		functions.put( "magneticFieldSensor_isCalibratedDataAvailable",		new IsCalibratedDataAvailableFunction() );
		functions.put( "magneticFieldSensor_isUncalibratedDataAvailable",	new IsUncalibratedDataAvailableFunction() );
		functions.put( "magneticFieldSensor_isRegistered",					new IsRegisteredFunction() );
		// Full package names are needed here because these classes share simple names with the
		// imported RegisterFunction and UnregisterFunction.
		functions.put( "magneticFieldSensor_register",						new com.elsarix.extension.compass.functions.magneticFieldSensor.RegisterFunction() );
		functions.put( "magneticFieldSensor_unregister",					new com.elsarix.extension.compass.functions.magneticFieldSensor.UnregisterFunction() );
		
		return functions;
	}

	/**
	 * The null checks matter because a wrapper exists only once its accessor has been called.
	 */
	@Override
	public void dispose( )
	{
		// Sensors still registered when the runtime disposes the context stop with it.
		if (_compassSensor != null)
		{
			_compassSensor.unregister();
		}
		if (_magneticFieldSensor != null)
		{
			_magneticFieldSensor.unregister();
		}
	}
	
	@Override
	public void dispatchEvent( String code, String message )
	{
		// Any Throwable from the runtime dispatch is discarded, so the caller never sees a failure
		// and the event is simply lost.
		try 
		{
			this.dispatchStatusEventAsync(code, message );
		} 
		catch (Throwable e) 
		{			
		}
	}
	
	
	//////////////////////////////////////////////////////////
	//
	//	COMPASS SENSOR
	//
	
	public CompassSensor compassSensor( ) 
	{
		// Created on first request and then reused, so every function call works on the same
		// wrapper and the same registration state.
		if (_compassSensor == null)
		{
			_compassSensor = new CompassSensor( this );
		}
		return _compassSensor;
	}	
	
	/**
	 * Stays null until compassSensor() is first called, which dispose relies on.
	 */
	private CompassSensor	_compassSensor	= null;
	
	
	//////////////////////////////////////////////////////////
	//
	//	MAGNETIC FIELD SENSOR
	//
	
	public MagneticFieldSensor magneticFieldSensor( ) 
	{
		if (_magneticFieldSensor == null)
		{
			_magneticFieldSensor = new MagneticFieldSensor( this );
		}
		return _magneticFieldSensor;
	}	
	
	private MagneticFieldSensor	_magneticFieldSensor	= null;
	
}
