/*
 * Receives fused location results and hands the newest fix to processLocation, which
 * LocationUpdateService also calls directly. processLocation posts the fix to a configured server
 * at most once per minimum interval and sends it to the extension as a location:update event. The
 * stored LocationRequest holds the URL, the extra data, the interval and the last send time. It is
 * read from LocationPersistentStore on every fix and written back after each send.
 */
package com.elsarix.extension.location.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.elsarix.extension.location.LocationExtension;
import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.events.LocationEvent;
import com.elsarix.extension.location.location.LocationRequest;
import com.elsarix.extension.location.utils.AsyncHttpPost;
import com.elsarix.extension.location.utils.Errors;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;

public class LocationReceiver
extends BroadcastReceiver
{
    public static final String TAG = LocationReceiver.class.getSimpleName();

    public static final int REQUEST_CODE = 543211123;
    public static String ACTION = "";

    /**
     * Sets the update action from the package name, e.g. package com.example gives
     * com.example.LOCATION_UPDATE.
     */
    public static void checkActions( Context context )
    {
        ACTION = context.getPackageName() + ".LOCATION_UPDATE";
    }


    @Override
    public void onReceive( Context context, Intent intent )
    {
        Logger.d( TAG, "onReceive( ..., %s )", intent.getAction() );

        // Intents without a LocationResult are ignored, and only the last location of a batch is
        // processed.
        if (LocationResult.hasResult( intent ))
        {
            LocationResult result = LocationResult.extractResult( intent );
            processLocation( result.getLastLocation(), context );
        }

    }


    ////////////////////////////////////////////////////////
    //  LOCATION UTILS
    //

    public static void processLocation( Location location, Context context )
    {
        // A null location or context makes the call do nothing.
        if (location != null && context != null)
        {
            try
            {
                LocationPersistentStore store = new LocationPersistentStore( context );
                LocationRequest request = store.getRequest();

                // Check for server update
                if (request.updateUrl.length() > 0)
                {
                    // An interval of zero or less sends every fix. Otherwise more than the
                    // interval must have passed since the last send. E.g. with an interval of
                    // 60000 ms, a last send at 1000 and now at 50000, the gap is 49000, which is
                    // not above 60000, so nothing is posted.
                    if ( request.updateMinimumInterval <= 0 ||
                        System.currentTimeMillis() - request.lastUpdateTime > request.updateMinimumInterval)
                    {
                        try
                        {
                            // The payload has this shape:
                            // {location:{latitude,longitude,altitude,timestamp}, data:
                            // updateData}. The timestamp is the fix time in epoch milliseconds,
                            // not the send time.
                            JSONObject data = new JSONObject();
                            JSONObject ldata = new JSONObject();
                            ldata.put( "latitude", location.getLatitude() );
                            ldata.put( "longitude", location.getLongitude() );
                            ldata.put( "altitude", location.getAltitude() );
                            ldata.put( "timestamp", location.getTime() );
                            data.put( "location", ldata );
                            data.put( "data", request.updateData );
                            Logger.d( TAG, "sending location to server, %s", data.toString() );
                            new AsyncHttpPost( data.toString() ).execute( request.updateUrl );

                            // The send time is stored once execute returns, without looking at any
                            // server reply. It is written back so that the next fix, which
                            // re-reads the store, sees it.
                            request.lastUpdateTime = System.currentTimeMillis();
                            store.setRequest( request );
                        }
                        catch (Exception e)
                        {
                            // A failed send is only printed, and the event dispatch below still
                            // runs.
                            e.printStackTrace();
                        }
                    }
                }

                // Dispatch the event
                if ( LocationExtension.context != null )
                {
                    // This runs only while LocationExtension.context is set, so a fix handled
                    // without it still reaches the server but raises no event.
                    LocationExtension.context.dispatchEvent(
                            "location:update",
                            LocationEvent.formatForEvent( location, isMockLocation( location, context ))
                    );
                }
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }
    }


    /**
     * Returns the platform's mock-provider flag for the fix. If reading the flag throws, the error
     * is reported and false is returned.
     */
    public static boolean isMockLocation( Location location, Context context )
    {
        try
        {
            return location.isFromMockProvider();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return false;
    }


    /**
     * Builds a debug string of every key and value. E.g. a bundle holding a => 1 gives "Bundle{ a
     * => 1; }Bundle", an empty bundle gives "Bundle{ }Bundle", and null gives null.
     */
    public static String bundle2string( Bundle bundle )
    {
        if (bundle == null)
        {
            return null;
        }

        String string = "Bundle{";
        for (String key : bundle.keySet())
        {
            string += " " + key + " => " + bundle.get( key ) + ";";
        }
        string += " }Bundle";
        return string;
    }


}
