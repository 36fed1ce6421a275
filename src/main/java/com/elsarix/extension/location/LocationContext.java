package com.elsarix.extension.location;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Native side of the location extension: it carries the events of the receivers and services.
 */
public class LocationContext extends FREContext implements IExtensionContext
{

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A new empty map, so AIR can call no functions; this context only carries events.
		return new HashMap<String, FREFunction>();
	}

	@Override
	public void dispose( )
	{
	}

	@Override
	public void dispatchEvent( String code, String message )
	{
		try
		{
			// Any failure to dispatch is dropped, so receivers and services never see it.
			this.dispatchStatusEventAsync( code, message );
		}
		catch (Throwable e)
		{
		}
	}

}
