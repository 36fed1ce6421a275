/*
 * Answers an authorisation request with a false value wrapped by FREObject.newObject. If the
 * context cast or object creation throws, Errors.handleException gets the exception and null is
 * returned.
 */
package com.elsarix.extension.compass.functions.authorisation;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassContext;
import com.elsarix.extension.compass.utils.Errors;

public class RequestAuthorisationFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			CompassContext ctx = (CompassContext) context;
			return FREObject.newObject( false );
		}
		catch (Exception e)
		{
			Errors.handleException(e);
		}
		return null;
	}
	
}
