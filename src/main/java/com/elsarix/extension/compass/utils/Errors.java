package com.elsarix.extension.compass.utils;

import com.adobe.fre.FREContext;
import com.elsarix.extension.compass.CompassExtension;
import com.elsarix.extension.compass.events.ExtensionEvent;

/**
 * Reports a failed call to the ActionScript side as an extension:error event carrying its message.
 */
public class Errors
{

	/**
	 * Reports through the extension's static context.
	 */
	public static void handleException( Exception e )
	{
		handleException( CompassExtension.context, e );
	}


	public static void handleException( FREContext context, Exception e )
	{
		e.printStackTrace();
		if (context != null)
		{
			// String.valueOf turns a null message into "null", so the event never carries null.
			context.dispatchStatusEventAsync( ExtensionEvent.ERROR, String.valueOf( e.getMessage() ) );
		}
	}

}
