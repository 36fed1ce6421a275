/*
 * Formats a Location as the comma-separated event text listed below.
 */
package com.elsarix.extension.location.events;

import android.location.Location;

import java.util.Locale;

public class LocationEvent
{

	/**
	 * latitude,longitude,altitude,horizontalAccuracy,verticalAccuracy,timestamp,speed,heading,isMock
	 */
	public static String formatForEvent( Location location, boolean isMock )
	{
		// Locale.US keeps a period as decimal mark; %f gives six decimals, so latitude 51.5074
		// becomes "51.507400".
		return String.format( Locale.US, "%f,%f,%f,%f,%f,%d,%f,%f,%b",
				location.getLatitude(), location.getLongitude(), location.getAltitude(),
				location.getAccuracy(), location.getVerticalAccuracyMeters(),
				location.getTime(), location.getSpeed(), location.getBearing(), isMock );
	}

}
