package com.elsarix.extension.compass.events;

import java.util.Locale;

public class MagneticFieldEvent 
{

	/** New magnetic field data available */
	public static String	MAGNETIC_FIELD_UPDATED				= "magnetic:field:updated";
	
	/** New uncalibrated magnetic field data available */
	public static String	MAGNETIC_FIELD_UNCALIBRATED_UPDATED	= "magnetic:field:uncalibrated:updated";

	/** Magnetic field data available */
	public static String	MAGNETIC_FIELD_AVAILABLE			= "magnetic:field:available";
	
	/** Magnetic field data unavailable */
	public static String	MAGNETIC_FIELD_UNAVAILABLE			= "magnetic:field:unavailable";
	
	
	public static String formatForEvent( float[] values, int accuracy )
	{
		// Needs at least three values, otherwise an index exception; e.g. {1,2,3} with accuracy 3
		// gives "1.000000,2.000000,3.000000,3".
		return String.format( Locale.US, "%f,%f,%f,%d", values[0], values[1], values[2], accuracy );
	}
	
}
