package com.elsarix.extension.location.utils;

import com.elsarix.extension.location.LocationExtension;

/**
 * Reports a failure to the ActionScript side as an extension:error event carrying its message.
 */
public class Errors
{

	public static void handleException( Exception e )
	{
		e.printStackTrace();
		if (LocationExtension.context != null)
		{
			// String.valueOf turns a null message into "null".
			LocationExtension.context.dispatchEvent( "extension:error", String.valueOf( e.getMessage() ) );
		}
	}

}
