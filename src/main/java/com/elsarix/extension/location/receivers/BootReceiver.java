/*
 * Restarts geofence registration whenever this receiver gets a broadcast, unless both the GPS and
 * network location providers are off. It does not check the intent's action, and it leaves the
 * real work to GeofenceRestartService. Any exception, such as one from the system service lookup,
 * is only printed.
 */
package com.elsarix.extension.location.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.elsarix.extension.location.services.GeofenceRestartService;
import com.elsarix.extension.location.utils.Logger;

public class BootReceiver
extends BroadcastReceiver
{
    public static final String TAG = BootReceiver.class.getSimpleName();


    @Override
    public void onReceive( Context context, Intent intent)
    {
        Logger.d( TAG, "onReceive()" );
        try
        {
            LocationManager locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
            boolean gps_enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            boolean network_enabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
            // With neither provider on there is nothing to monitor with, so the restart is
            // skipped.
            if (!gps_enabled && !network_enabled)
            {
                return;
            }

            Intent geofenceIntent = new Intent( context, GeofenceRestartService.class );
            context.startService( geofenceIntent );

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
