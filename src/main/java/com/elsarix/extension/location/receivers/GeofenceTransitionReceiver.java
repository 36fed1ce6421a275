/*
 * Turns a geofence broadcast into a GeofencingEvent and passes it to GeofenceHandler. Errors go to
 * handleError and anything else goes to handleTransition with the receiver's context. An intent
 * that yields no event is only logged.
 */
package com.elsarix.extension.location.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.geofences.GeofenceHandler;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTransitionReceiver
extends BroadcastReceiver
{

    public static String TAG = "GeofenceTransitionReceiver";

    private LocationPersistentStore _regionStore;


    @Override
    public void onReceive( Context context, Intent intent )
    {
        Logger.d( TAG, "onReceive( ..., %s )", intent.getAction() );
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent( intent );
        // fromIntent gives null for an intent that carries no geofencing data, and that case goes
        // to the log below.
        if (geofencingEvent != null)
        {
            if (geofencingEvent.hasError())
            {
                GeofenceHandler.handleError( geofencingEvent );
            }
            else
            {
                GeofenceHandler.handleTransition( context, geofencingEvent );
            }
        }
        else
        {
            Logger.d( TAG, "onReceive(): NO GEOFENCE EVENT?" );
        }
    }


}
