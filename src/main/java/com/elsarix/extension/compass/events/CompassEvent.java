/*
 * Holds the compass event codes and formats their comma-separated payload.
 */
package com.elsarix.extension.compass.events;

import java.util.Locale;

public class CompassEvent 
{

	/** New heading data available */
	public static String	HEADING_UPDATED						= "heading:updated";

	public static String	RAW_HEADING_UPDATED					= "heading:raw:updated";
	
	/** Accuracy of the compass has changed */
	public static String	ACCURACY_CHANGED					= "accuracy:changed";

	public static String formatForEvent( double heading, double rawHeading, int accuracy )
	{
		// Locale.US keeps a period as the decimal mark; heading 1.5, raw 2.25 and accuracy 3 give
		// 1.500000,2.250000,3.
		return String.format( Locale.US, "%f,%f,%d", heading, rawHeading, accuracy );
	}
	
}
