/*
 * Handles the script call that stops compass updates and returns whether a listener was detached.
 */
package com.elsarix.extension.compass.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;

public class UnregisterFunction implements FREFunction 
{
	public UnregisterFunction( )
	{		
	}

	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			CompassContext ctx = (CompassContext) context;
			// On a device lacking either sensor, false is returned without calling unregister.
			if (ctx.compassSensor().isSupported())
			{
				return FREObject.newObject( ctx.compassSensor().unregister() );
			}
			
			return FREObject.newObject( false );
		}
		catch (Exception e) 
		{
			// Exceptions are passed to Errors.handleException, and null is returned.
			Errors.handleException( context, e );
		}
		return null;
	}

}
