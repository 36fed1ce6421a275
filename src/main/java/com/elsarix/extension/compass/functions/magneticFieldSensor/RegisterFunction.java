package com.elsarix.extension.compass.functions.magneticFieldSensor;

import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;
import com.elsarix.extension.compass.utils.Logger;

public class RegisterFunction implements FREFunction
{
	public static String TAG = "UnregisterFunction";
	
	
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		Logger.d( TAG, "call()" );
		try
		{
			final CompassContext c = (CompassContext) context;
			
			// Both arguments are optional; missing ones fall back to the normal delay rate and
			// calibration on, so zero or one argument is accepted.
			int sampleRate = SensorManager.SENSOR_DELAY_NORMAL;
			boolean calibration = true;
			
			if (args.length > 0)
				sampleRate = args[0].getAsInt();

			if (args.length > 1)
				calibration = args[1].getAsBool();
			
			// The result of register is passed straight back; any exception returns null after
			// Errors handles it.
			return FREObject.newObject( c.magneticFieldSensor().register( sampleRate, calibration ) );
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}
		return null;
	}
	
}
