/*
 * Acts on geofencing broadcasts for the regions kept in LocationPersistentStore: handleTransition
 * posts a region's data, may launch the application and sends an ActionScript event, while
 * handleError reports failures. Both work without the AIR side; events go out only while
 * LocationExtension.context is set, but posts and launches happen regardless.
 * getRegionTransitionPendingIntent supplies the broadcast that carries transitions to
 * GeofenceTransitionReceiver.
 */
package com.elsarix.extension.location.geofences;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.elsarix.extension.location.LocationExtension;
import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.events.LocationEvent;
import com.elsarix.extension.location.receivers.GeofenceTransitionReceiver;
import com.elsarix.extension.location.receivers.LocationReceiver;
import com.elsarix.extension.location.utils.AsyncHttpPost;
import com.elsarix.extension.location.utils.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONObject;

/**
 * Acts on geofencing events for the regions kept in the LocationPersistentStore.
 */
public class GeofenceHandler
{
	public static final String TAG = GeofenceHandler.class.getSimpleName();

	/**
	 * Event codes sent to ActionScript, with the payload built in handleTransition.
	 */
	public static final String GEOFENCE_ENTER = "geofence:enter";
	public static final String GEOFENCE_EXIT = "geofence:exit";


	/**
	 * The error code becomes a readable status string, always logged, and sent as extension:error
	 * only when the location context exists.
	 */
	public static void handleError( GeofencingEvent geofencingEvent )
	{
		String message = GeofenceStatusCodes.getStatusCodeString( geofencingEvent.getErrorCode() );
		Logger.d( TAG, "handleError(): %s", message );
		if (LocationExtension.context != null)
		{
			LocationExtension.context.dispatchEvent( "extension:error", message );
		}
	}


	/**
	 * For each triggering geofence with a stored region: posts the region's data to its url for
	 * this transition, starts the application on enter when the region asks for it, and sends the
	 * event "geofence:enter" or "geofence:exit" with the identifier and the triggering location.
	 */
	public static void handleTransition( Context context, GeofencingEvent geofencingEvent )
	{
		int transition = geofencingEvent.getGeofenceTransition();
		boolean enter = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
		// Only enter and exit are acted on; a dwell or any other transition is logged and dropped.
		if (!enter && transition != Geofence.GEOFENCE_TRANSITION_EXIT)
		{
			Logger.d( TAG, "handleTransition(): ignoring transition %d", transition );
			return;
		}

		// The store is opened on the given context, so this works from a receiver when no AIR
		// context exists.
		LocationPersistentStore store = new LocationPersistentStore( context );
		Location location = geofencingEvent.getTriggeringLocation();
		// Several geofences can trigger in one event; each is handled on its own.
		for (Geofence geofence : geofencingEvent.getTriggeringGeofences())
		{
			// Regions are keyed by identifier, which Region.toGeofence sets as the request id; a
			// geofence with no stored region is skipped.
			Region region = store.getRegion( geofence.getRequestId() );
			if (region == null)
			{
				Logger.d( TAG, "handleTransition(): no stored region %s", geofence.getRequestId() );
				continue;
			}

			// An empty url means no post for this transition; the Region fields default to empty.
			String url = enter ? region.enterUrl : region.exitUrl;
			if (url.length() > 0)
			{
				try
				{
					// The body is a JSON object with identifier and data, where data is the
					// region's string as stored, e.g. identifier harbour with enterData x gives
					// {"identifier":"harbour","data":"x"}.
					JSONObject data = new JSONObject();
					data.put( "identifier", region.identifier );
					data.put( "data", enter ? region.enterData : region.exitData );
					// AsyncHttpPost runs the POST in the background; the handler does not wait for
					// its status.
					new AsyncHttpPost( data.toString() ).execute( url );
				}
				catch (Exception e)
				{
					// A failure here is only printed; the launch and the event for this region
					// still follow.
					e.printStackTrace();
				}
			}

			if (enter && region.startApplicationOnEnter)
			{
				// The launch intent is null when the package has no launcher activity, and then
				// nothing starts.
				Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
				if (launch != null)
				{
					// NEW_TASK is needed to start an activity from a context that is not an
					// activity, such as a receiver's.
					launch.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					context.startActivity( launch );
				}
			}

			if (LocationExtension.context != null)
			{
				// Payload is the identifier alone without a triggering location, else the
				// identifier followed by the nine LocationEvent fields, e.g.
				// "harbour,51.500000,-0.120000,...".
				String payload = region.identifier;
				if (location != null)
				{
					payload += "," + LocationEvent.formatForEvent( location, LocationReceiver.isMockLocation( location, context ) );
				}
				LocationExtension.context.dispatchEvent( enter ? GEOFENCE_ENTER : GEOFENCE_EXIT, payload );
			}
		}
	}


	/**
	 * The broadcast the geofencing client sends transitions with, to GeofenceTransitionReceiver
	 */
	public static PendingIntent getRegionTransitionPendingIntent( Context context )
	{
		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call; it
		// is mutable so the geofencing client can add the transition data.
		Intent intent = new Intent( context, GeofenceTransitionReceiver.class );
		return PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
	}

}
