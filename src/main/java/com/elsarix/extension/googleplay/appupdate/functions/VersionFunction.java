/*
 * Answers the fixed AppupdateContext.VERSION string; a failure is only printed, and null is
 * returned.
 */
package com.elsarix.extension.googleplay.appupdate.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.googleplay.appupdate.AppupdateContext;

public class VersionFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			return FREObject.newObject( AppupdateContext.VERSION );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
