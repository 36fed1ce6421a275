/*
 * Handles the script call that starts compass updates and returns whether registration succeeded.
 */
package com.elsarix.extension.compass.functions;

import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;

public class RegisterFunction implements FREFunction 
{
	
	public RegisterFunction( )
	{		
	}

	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			// With no argument the normal platform rate is used; a first argument replaces it.
			int period = SensorManager.SENSOR_DELAY_NORMAL;
			if (args.length > 0)
			{
				period = args[0].getAsInt();
			}
			
			CompassContext ctx = (CompassContext) context;
			if (ctx.compassSensor().isSupported())
			{
				return FREObject.newObject( ctx.compassSensor().register( period ) );
			}
			return FREObject.newObject( false );
		}
		catch (Exception e) 
		{
			// On any exception the error is passed to Errors.handleException, and the call returns
			// null instead of a boolean.
			Errors.handleException( context, e );
		}
		return null;
	}

}
