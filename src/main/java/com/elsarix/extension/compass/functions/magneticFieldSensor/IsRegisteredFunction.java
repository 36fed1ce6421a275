/*
 * Function called from the runtime that reports whether the CompassContext's magnetic field sensor
 * is registered, wrapping isRegistered() with FREObject.newObject. Each call is logged. On any
 * exception, Errors.handleException gets both the context and the exception, and null is returned.
 */
package com.elsarix.extension.compass.functions.magneticFieldSensor;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;
import com.elsarix.extension.compass.utils.Logger;

public class IsRegisteredFunction implements FREFunction
{
	public static String TAG = "UnregisterFunction";
	
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		Logger.d( TAG, "call()" );
		try
		{
			final CompassContext c = (CompassContext) context;
			return FREObject.newObject( c.magneticFieldSensor().isRegistered() );
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return null;
	}
	
}
