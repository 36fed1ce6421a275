package com.elsarix.extension.location;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point for the runtime; the receivers and services send their events through the static
 * context.
 */
public class LocationExtension implements FREExtension
{

	/** Extension ID value */
	public static String 			ID			= "com.elsarix.Location";

	/** Context for events - available for the lifetime of the application */
	public static LocationContext 	context;


	@Override
	public void initialize( )
	{
	}


	@Override
	public FREContext createContext( String type )
	{
		// Each call replaces the static context that receivers and services use.
		context = new LocationContext( );
		return context;
	}


	@Override
	public void dispose( )
	{
		// After this the handlers send no events, since they check the field for null first.
		context = null;
	}

}
