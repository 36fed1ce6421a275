/*
 * Builds what the location receivers are handed: Location objects, broadcast intents shaped like
 * Play services' fused-location and geofencing deliveries, stored Region values, and a PostServer
 * that records requests. A test typically stores a region built by region, sends a
 * geofenceBroadcast naming the same identifier, and reads whatever was posted through
 * PostServer.next. All builders are static and share no state; each PostServer owns its own server
 * and queue.
 */
package com.elsarix.extension.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.elsarix.extension.location.geofences.Region;
import com.elsarix.extension.location.receivers.GeofenceTransitionReceiver;
import com.elsarix.extension.location.receivers.LocationReceiver;
import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the device and the network hand the location extension: the broadcasts Play services sends,
 * and a local HTTP server on 127.0.0.1 that keeps the bodies POSTed to it.
 */
public class LocationFixtures
{
	/**
	 * Altitude 12 and accuracy 5 are fixed, which is why expected event strings contain 12.000000
	 * and 5.000000 after the coordinates.
	 */
	public static Location location( double latitude, double longitude, long time )
	{
		Location location = new Location( "fused" );
		location.setLatitude( latitude );
		location.setLongitude( longitude );
		location.setAltitude( 12 );
		location.setAccuracy( 5 );
		location.setTime( time );
		return location;
	}

	/** The fused location broadcast to LocationReceiver */
	public static Intent locationBroadcast( Context context, Location... locations )
	{
		// All given locations go into one LocationResult under the extra key Play services uses.
		return new Intent( context, LocationReceiver.class )
				.putExtra( "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create( List.of( locations ) ) );
	}

	/** The geofencing broadcast to GeofenceTransitionReceiver, for the given regions' geofences */
	public static Intent geofenceBroadcast( Context context, int transition, Location location, Region... regions )
	{
		// Each region's geofence is parceled and marshalled to a byte array, so the list holds one
		// entry per region, in argument order.
		ArrayList<byte[]> geofences = new ArrayList<>();
		for (Region region : regions)
		{
			Parcel parcel = Parcel.obtain();
			((Parcelable) region.toGeofence()).writeToParcel( parcel, 0 );
			geofences.add( parcel.marshall() );
			// marshall has already copied the bytes, so the parcel can go back to the pool before
			// the next region.
			parcel.recycle();
		}
		// The ArrayList is cast to Serializable so putExtra stores it as one serializable extra;
		// the triggering location may be null, and the tests pass null when they want events
		// without coordinates.
		return new Intent( context, GeofenceTransitionReceiver.class )
				.putExtra( "com.google.android.location.intent.extra.transition", transition )
				.putExtra( "com.google.android.location.intent.extra.geofence_list", (Serializable) geofences )
				.putExtra( "com.google.android.location.intent.extra.triggering_location", location );
	}

	/**
	 * Every region shares the same centre and 100 m radius; enter and exit post to the same URL
	 * and differ only in their data, "entered id" or "left id", which the geofence tests expect as
	 * posted bodies.
	 */
	public static Region region( String identifier, String url )
	{
		Region region = new Region();
		region.identifier = identifier;
		region.latitude = 51.5;
		region.longitude = -0.12;
		region.radius = 100;
		region.enterUrl = url;
		region.enterData = "entered " + identifier;
		region.exitUrl = url;
		region.exitData = "left " + identifier;
		return region;
	}

	public static class PostServer
	{
		private final HttpServer server;
		/**
		 * A blocking queue, because the handler runs on the server's thread while the test waits
		 * on its own.
		 */
		private final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();

		public PostServer() throws IOException
		{
			// Port 0 lets the system choose a free port, which url reads back; a backlog of 0
			// means the system default.
			server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			// Each request is recorded as "METHOD uri body" and answered with 204 and no body
			// (length -1).
			server.createContext( "/", exchange -> {
				bodies.add( exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
				exchange.sendResponseHeaders( 204, -1 );
				exchange.close();
			} );
			server.start();
		}

		public String url( String path )
		{
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		/** The next request received, as "METHOD path body", or null after the timeout */
		public String next( long millis ) throws InterruptedException
		{
			// poll returns null when nothing arrives in time, so tests assert that no post was
			// made by waiting a short while and getting null.
			return bodies.poll( millis, TimeUnit.MILLISECONDS );
		}

		public void stop()
		{
			// Stops at once, without waiting for exchanges in progress.
			server.stop( 0 );
		}
	}
}
