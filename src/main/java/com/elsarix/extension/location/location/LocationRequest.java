package com.elsarix.extension.location.location;

import com.google.android.gms.location.Priority;

/**
 * Plain settings holder for a location request; the numeric and accuracy constants are this
 * extension's own values, not Play services values.
 */
@SuppressWarnings({"unused"})
public class LocationRequest
{

    /**
     * Located using GPS, WiFi, Cellular, etc
     */
    public static final int     PRIORITY_HIGH_ACCURACY              = 0;

    /**
     * Located using WiFi and Cellular, not GPS (higher accuracy)
     */
    public static final int     PRIORITY_BALANCED_POWER_ACCURACY    = 1;

    /**
     * Location is located at the "neighbourhood" level using Cellular network and WiFi. No GPS involved.
     */
    public static final int     PRIORITY_LOW_POWER                  = 2;

    /**
     * Allows a passive listener for location requested by other apps.
     */
    public static final int     PRIORITY_NO_POWER                   = 3;

    public static final String   ACCURACY_BEST                      = "best";

    public static final String   ACCURACY_BEST_FOR_NAVIGATION       = "bestForNavigation";

    public static final String   ACCURACY_NEAREST_TEN_METERS         = "nearestTenMeters";

    public static final String   ACCURACY_HUNDRED_METERS            = "hundredMeters";

    public static final String   ACCURACY_KILOMETER                 = "kilometer";

    public static final String   ACCURACY_THREE_KILOMETERS          = "threeKilometers";




    // One of the PRIORITY_ constants; unknown values map to balanced power.
    public int      priority;

    // Not read by toGoogleLocationRequest.
    public int      fastestInterval;

    /**
     * Interval for checking the device location in milliseconds.
     *   Set to -1 to leave the default.
     */
    public int      interval;

    /**
     * Sets the active duration for collecting locations in milliseconds.
     * Set to -1 to ignore
     */
    public int      duration;

    /**
     * Maximum wait time in milliseconds for location updates to be received.
     */
    public int      maxWaitTime;

    /**
     * Requested accuracy, one of the ACCURACY_ values
     */
    public String   accuracy;

    /**
     * URL to update the position to
     */
    public String   updateUrl = "";

    /**
     * JSONObject in string form
     */
    public String   updateData = "";

    /**
     * client side minimum interval for sending location updates
     */
    public int     updateMinimumInterval = 0;

    /**
     * time of the last location update
     */
    public long    lastUpdateTime = 0;


    // True routes updates through the foreground service with a notification; false uses a
    // broadcast PendingIntent.
    public boolean  persistInBackground = true;
    // Empty or missing names fall back to the default icons.
    public String   notificationIconName = "";
    public String   notificationText = "Monitoring location";

    public LocationRequest()
    {

    }



    public int priorityForRequest()
    {
        return priorityFromPriority(priority);
    }

    /**
     * Maps a PRIORITY_ value to the Google Play services location priority
     */
    public static int priorityFromPriority(int priority)
    {
        // PRIORITY_BALANCED_POWER_ACCURACY has no case of its own; it and any out-of-range value
        // reach the default return.
        switch (priority)
        {
            case PRIORITY_HIGH_ACCURACY:
                return Priority.PRIORITY_HIGH_ACCURACY;
            case PRIORITY_LOW_POWER:
                return Priority.PRIORITY_LOW_POWER;
            case PRIORITY_NO_POWER:
                return Priority.PRIORITY_PASSIVE;
        }
        return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }
}
