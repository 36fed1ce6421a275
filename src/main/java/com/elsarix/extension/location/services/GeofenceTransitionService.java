/*
 * Handles geofencing intents on an IntentService worker thread in the same way
 * GeofenceTransitionReceiver does. Errors go to GeofenceHandler.handleError and transitions go to
 * handleTransition with the application context.
 */
package com.elsarix.extension.location.services;

import android.app.IntentService;
import android.content.Intent;

import com.elsarix.extension.location.geofences.GeofenceHandler;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTransitionService
extends IntentService
{

    public static final String TAG = GeofenceTransitionService.class.getSimpleName();

    public GeofenceTransitionService()
    {
        super( TAG );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        Logger.d( TAG, "onHandleIntent()" );
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent( intent );
        // An intent with no geofencing event is dropped without any log.
        if (geofencingEvent != null)
        {
            if (geofencingEvent.hasError())
            {
                GeofenceHandler.handleError( geofencingEvent );
            }
            else
            {
                GeofenceHandler.handleTransition( getApplicationContext(), geofencingEvent );
            }
        }
    }

}
