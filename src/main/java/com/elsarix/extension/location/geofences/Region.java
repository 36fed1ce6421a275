package com.elsarix.extension.location.geofences;

import com.google.android.gms.location.Geofence;

/**
 * A circular region to monitor, with what to do when the device enters or leaves it.
 */
public class Region
{

	/**
	 * Used both as the store key and as the geofence request id, so the two must match.
	 */
	public String	identifier = "";
	public double	latitude;
	public double	longitude;

	/** Radius in meters */
	public float	radius;

	/** URL that enterData is posted to on entering, or empty for none */
	public String	enterUrl = "";
	/**
	 * Sent as the "data" field of the enter post.
	 */
	public String	enterData = "";

	/** URL that exitData is posted to on leaving, or empty for none */
	public String	exitUrl = "";
	/**
	 * Sent as the "data" field of the exit post.
	 */
	public String	exitData = "";

	/** Brings the application up when the device enters the region */
	public boolean	startApplicationOnEnter = false;

	/** Geofence.GEOFENCE_TRANSITION_ flags; 3 is enter and exit */
	public int		transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;

	/** Milliseconds until the region expires, or -1 for never */
	public long		expirationDuration = Geofence.NEVER_EXPIRE;


	/**
	 * The store keeps the urls, data and launch flag; only identifier, circle, transitions and
	 * expiry go into the Geofence.
	 */
	public Geofence toGeofence()
	{
		return new Geofence.Builder()
				.setRequestId( identifier )
				.setCircularRegion( latitude, longitude, radius )
				.setTransitionTypes( transitionType )
				.setExpirationDuration( expirationDuration )
				.build();
	}

}
