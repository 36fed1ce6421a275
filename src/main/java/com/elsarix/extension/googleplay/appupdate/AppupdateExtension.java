package com.elsarix.extension.googleplay.appupdate;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point for the runtime; holds the most recently created context in a static field.
 */
public class AppupdateExtension implements FREExtension
{

	/** Extension ID value */
	public static String 			ID			= "com.elsarix.googleplay.Appupdate";

	/** Context for calls - available for the lifetime of the application */
	public static AppupdateContext 	context;


	@Override
	public void initialize( )
	{
	}


	@Override
	public FREContext createContext( String type )
	{
		// Each call replaces the static context; code reading the field sees only the newest one.
		context = new AppupdateContext( );
		return context;
	}


	@Override
	public void dispose( )
	{
		// Only clears the field; the example disposes the context itself first.
		context = null;
	}

}
