/*
 * Computes the straight-line distance in meters between two Position values. Each one is converted
 * to an android.location.Location and measured with distanceTo; the constructor and dispose hold
 * no state.
 */
package com.elsarix.extension.location.location;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.location.utils.Logger;

public class LocationUtils
{
    public static final String TAG = LocationUtils.class.getSimpleName();

    public LocationUtils(IExtensionContext context)
    {
    }

    public void dispose()
    {
    }




    /**
     * Find the distance between the two coordinates
     *
     * @return the distance in meters, or 0 on error
     */
    public float distanceBetween(Position p1, Position p2)
    {
        Logger.d(TAG, "distanceBetween( %s, %s )", p1.toString(), p2.toString());
        // Stays 0 when conversion or distanceTo throws, which matches the documented error result.
        float distInMeters = 0;

        try
        {
            android.location.Location l1 = p1.location();
            android.location.Location l2 = p2.location();
            distInMeters = l1.distanceTo( l2 );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return distInMeters;

    }


}
