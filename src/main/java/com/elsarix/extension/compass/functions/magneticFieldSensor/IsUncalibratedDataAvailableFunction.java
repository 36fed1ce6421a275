/*
 * Function called from the runtime that casts its context to CompassContext and returns the
 * magnetic field sensor's isUncalibratedDataAvailable() result, wrapped by FREObject.newObject.
 * Each call logs first. On any exception, Errors.handleException gets both the context and the
 * exception, and null is returned.
 */
package com.elsarix.extension.compass.functions.magneticFieldSensor;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;
import com.elsarix.extension.compass.utils.Logger;

public class IsUncalibratedDataAvailableFunction implements FREFunction
{
	public static String TAG = "UnregisterFunction";
	
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		Logger.d( TAG, "call()" );
		try
		{
			final CompassContext c = (CompassContext) context;
			return FREObject.newObject( c.magneticFieldSensor().isUncalibratedDataAvailable() );
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return null;
	}
	
}
