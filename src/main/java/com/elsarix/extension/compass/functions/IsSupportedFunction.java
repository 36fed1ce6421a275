/*
 * Answers whether the compass sensor reports support; the test shows it is true only once both an
 * accelerometer and a magnetic field sensor exist.
 */
package com.elsarix.extension.compass.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;

/**
 * Whether the device has both sensors the compass needs.
 */
public class IsSupportedFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			CompassContext ctx = (CompassContext) context;
			return FREObject.newObject( ctx.compassSensor().isSupported() );
		}
		catch (Exception e)
		{
			// Prints the exception and, for a non-null context, dispatches extension:error with
			// its message; the caller then gets null.
			Errors.handleException( context, e );
		}
		return null;
	}

}
