/*
 * Answers true only when Google Play services reports SUCCESS for the activity bound to the
 * context; every other code gives false.
 */
package com.elsarix.extension.googleplay.appupdate.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether Google Play services is available on the device.
 */
public class IsSupportedFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context.getActivity() );
			return FREObject.newObject( result == ConnectionResult.SUCCESS );
		}
		catch (Exception e)
		{
			// Unlike the compass functions, no error event is sent; the caller just gets null.
			e.printStackTrace();
		}
		return null;
	}

}
