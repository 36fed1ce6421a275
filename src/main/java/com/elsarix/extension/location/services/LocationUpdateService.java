/*
 * Keeps a fused location request alive inside a service that a client binds to, and feeds each
 * result into LocationReceiver.processLocation. This way bound updates take the same server-post
 * and event path as broadcast ones. The client binds, gets the instance through
 * LocalBinder.getService, then calls startLocationUpdates with a request and a notification. The
 * single callback built in onCreate is shared by start, stop and onDestroy, so removing it cancels
 * the request made with it. Unbinding drops foreground status and its notification, while
 * stopLocationUpdates or onDestroy remove the updates.
 */
package com.elsarix.extension.location.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.elsarix.extension.location.receivers.LocationReceiver;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * A bound service that requests fused location updates and runs in the foreground
 * while those updates are active.
 */
public class LocationUpdateService
extends Service
{

    public static final String TAG = LocationUpdateService.class.getSimpleName();

    /**
     * Notification id passed to startForeground; stopForeground(true) in onUnbind removes that
     * notification.
     */
    private static final int NOTIFICATION_ID = 445512;



    /**
     * The same binder instance is returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    private boolean mChangingConfiguration = false;

    private FusedLocationProviderClient mFusedLocationClient;

    private LocationCallback mLocationCallback;

    private LocationRequest mLocationRequest;

    private Location mLocation;



    @Override
    public void onCreate()
    {
        Logger.d( TAG, "onCreate()" );
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient( this );

        // Created once per service instance. This same object must be passed to
        // removeLocationUpdates for the request to be cancelled.
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult( LocationResult locationResult )
            {
                Logger.d( TAG, "onLocationResult" );
                super.onLocationResult( locationResult );
                // Only the newest fix of each batch is forwarded, with the service as the context.
                LocationReceiver.processLocation( locationResult.getLastLocation(), LocationUpdateService.this );
            }
        };
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Logger.d( TAG, "onStartCommand()" );
        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        Logger.d( TAG, "onConfigurationChanged()" );
        super.onConfigurationChanged( newConfig );
    }


    @Override
    public IBinder onBind( Intent intent )
    {
        Logger.d( TAG, "onBind()" );
        return mBinder;
    }


    @Override
    public void onRebind( Intent intent )
    {
        Logger.d( TAG, "onRebind()" );
        super.onRebind( intent );
    }


    @Override
    public boolean onUnbind( Intent intent )
    {
        Logger.d( TAG, "onUnbind()" );

        // Removes the notification when the client unbinds.
        stopForeground( true );

        // The base class returns false, so onRebind is not called when clients bind again.
        return super.onUnbind( intent );
    }


    @Override
    public void onDestroy()
    {
        Logger.d( TAG, "onDestroy()" );
        // Also removes the callback of a client that unbinds without calling stopLocationUpdates.
        mFusedLocationClient.removeLocationUpdates( mLocationCallback );
        super.onDestroy();
    }


    /**
     * Makes a request for location updates and moves the service to the foreground.
     * A {@link SecurityException} is only logged.
     */
    public void startLocationUpdates( LocationRequest request, Notification notification )
    {
        Logger.d( TAG, "startLocationUpdates()" );
        try
        {
            // A null request or notification makes this do nothing beyond the log above.
            if (request != null && notification != null)
            {
                // Results are delivered on the looper of the thread that calls this method.
                mFusedLocationClient.requestLocationUpdates( request, mLocationCallback, Looper.myLooper() );
                // The service goes foreground only after the request succeeds, so a
                // SecurityException leaves it in the background with no notification shown.
                startForeground( NOTIFICATION_ID, notification );
            }
        }
        catch (SecurityException unlikely)
        {
            unlikely.printStackTrace();
        }
    }


    /**
     * Removes location updates and stops the service. A {@link SecurityException} is only logged.
     */
    public void stopLocationUpdates()
    {
        Logger.d( TAG, "stopLocationUpdates()" );

        try
        {
            mFusedLocationClient.removeLocationUpdates( mLocationCallback );
            // stopSelf ends the service only once no client is still bound, so a bound client
            // keeps it alive until it unbinds.
            stopSelf();
        }
        catch (SecurityException unlikely)
        {
            unlikely.printStackTrace();
        }
    }

    /**
     * Binder handed to clients so they can reach this service.
     */
    public class LocalBinder
    extends Binder
    {
        public LocationUpdateService getService()
        {
            return LocationUpdateService.this;
        }
    }



    /**
     * Returns true if this is a foreground service.
     *
     * @param context The {@link Context}.
     */
    public boolean serviceIsRunningInForeground( Context context )
    {
        ActivityManager manager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        // Integer.MAX_VALUE puts no cap on the list. The service counts as foreground only when an
        // entry with this class's name has its foreground flag set, and false is returned if none
        // does.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ))
        {
            if (getClass().getName().equals( service.service.getClassName() ))
            {
                if (service.foreground)
                {
                    return true;
                }
            }
        }
        return false;
    }


}
