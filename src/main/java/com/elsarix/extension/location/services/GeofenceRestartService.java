/*
 * Re-registers every region saved in LocationPersistentStore with the Play services geofencing
 * client in one request, run on the IntentService worker thread when started, as BootReceiver
 * does. Each stored identifier is looked up, converted with Region.toGeofence and collected.
 * Transitions go to the pending intent from GeofenceHandler.getRegionTransitionPendingIntent. The
 * outcome of the registration is only logged, and any exception, including a SecurityException, is
 * printed rather than retried.
 */
package com.elsarix.extension.location.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.geofences.GeofenceHandler;
import com.elsarix.extension.location.geofences.Region;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofenceRestartService
extends IntentService
{
    public static final String TAG = GeofenceRestartService.class.getSimpleName();


    public GeofenceRestartService()
    {
        super( TAG );
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        // The application context is used for the store and the client because the service stops
        // itself once onHandleIntent returns.
        Context context = getApplicationContext();
        try
        {
            List<Geofence> geofenceList = new ArrayList<Geofence>();
            GeofencingRequest.Builder builder;

            LocationPersistentStore store = new LocationPersistentStore( context );
            Iterator<String> iter = store.getIdentifiers().iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                // If an identifier's region lookup fails, the failure falls to the generic catch
                // and the whole batch is abandoned.
                Region region = store.getRegion( identifier );
                Logger.d( TAG, "onReceive(): Region: %s", region.identifier );
                geofenceList.add( region.toGeofence() );
            }

            // With no stored regions no request is built, since GeofencingRequest.Builder rejects
            // an empty list.
            if (geofenceList.size() > 0)
            {
                builder = new GeofencingRequest.Builder();
                // INITIAL_TRIGGER_ENTER makes Play services report an enter transition right away
                // for any region the device is already inside.
                builder.setInitialTrigger( GeofencingRequest.INITIAL_TRIGGER_ENTER );
                builder.addGeofences( geofenceList );

                // addGeofences returns a Task, and its listeners only log, so a failed
                // registration leaves the regions unmonitored with no retry.
                LocationServices.getGeofencingClient( context )
                        .addGeofences( builder.build(), GeofenceHandler.getRegionTransitionPendingIntent( context ) )
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>()
                                {
                                    @Override
                                    public void onSuccess( Void aVoid )
                                    {
                                        Logger.d( TAG, "addGeofences(): onSuccess()" );
                                    }
                                } )
                        .addOnFailureListener(
                                new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure( Exception e )
                                    {
                                        Logger.d( TAG, "addGeofences(): onFailure()" );
                                    }
                                } );
            }

        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
