package com.elsarix.extension.compass;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point for the runtime; holds the most recently created context in a static field.
 */
public class CompassExtension implements FREExtension
{
	
	/** Extension ID value */
	public static String 			ID			= "com.elsarix.Compass";
	
	/** Context for calls - available for the lifetime of the application*/
	public static FREContext 		context;
	
	
	////////////////////////////////////////////////////////
	//  ACTIONSCRIPT INTERFACE
	//
	
	
	@Override
	public void initialize( )
	{
	}
	
	
    @Override
    public FREContext createContext( String type )
    {
    	// Each call replaces the static context, so only the latest context is reachable through
    	// it.
    	context = new CompassContext( );
    	return context;
    }

    
    @Override
	public void dispose( )
    {
    	// After dispose the static context is null until createContext runs again.
    	context = null;
	}
	
	
}
