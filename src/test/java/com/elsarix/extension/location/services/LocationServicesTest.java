/*
 * Drives the location extension's services under Robolectric: the bound LocationUpdateService,
 * GeofenceTransitionService, the boot broadcast and GeofenceRestartService. setUp creates a
 * context whose status events go to a CopyOnWriteArrayList, which can be appended on another
 * thread while await reads it. await polls a condition while idling the main looper, and logged
 * searches ShadowLog, because some outcomes show only in the log. One test swaps the fused
 * location client for a recording proxy to see what the service asks of Play services.
 */
package com.elsarix.extension.location.services;

import static com.elsarix.extension.location.LocationFixtures.geofenceBroadcast;
import static com.elsarix.extension.location.LocationFixtures.location;
import static com.elsarix.extension.location.LocationFixtures.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.elsarix.extension.location.LocationExtension;
import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.receivers.GeofenceTransitionReceiver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.Priority;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest
{
	private Application app;
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		new LocationExtension().createContext( "" ).setStatusEventListener( ( code, level ) -> events.add( code + "|" + level ) );
	}

	private static void await( BooleanSupplier condition ) throws InterruptedException
	{
		// At most 100 rounds of 50 ms, about 5 seconds; a condition that already holds returns at
		// once, and one still false after the loop fails the assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep( 50 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		assertTrue( condition.getAsBoolean() );
	}

	private static boolean logged( String message )
	{
		// Matches by suffix, so a prefix before the message does not matter.
		return ShadowLog.getLogs().stream().anyMatch( item -> item.msg.endsWith( message ) );
	}

	@Test
	public void boundServiceRequestsUpdatesAndProcessesEachResult() throws Exception
	{
		ServiceController<LocationUpdateService> controller = Robolectric.buildService( LocationUpdateService.class ).create();
		// onBind returns a LocalBinder, and getService hands back the service instance itself.
		LocationUpdateService service = ((LocationUpdateService.LocalBinder) controller.get().onBind( new Intent() )).getService();

		// Play services' side of the client: it keeps what it is asked
		Map<String, Object[]> calls = new ConcurrentHashMap<>();
		// The private client field is replaced by a dynamic proxy that records each call by method
		// name with its arguments and returns null; a later call of the same method overwrites the
		// earlier record.
		Field client = LocationUpdateService.class.getDeclaredField( "mFusedLocationClient" );
		client.setAccessible( true );
		client.set( service, Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[]{ FusedLocationProviderClient.class },
				( proxy, method, args ) -> { calls.put( method.getName(), args ); return null; } ) );

		LocationRequest request = new LocationRequest.Builder( Priority.PRIORITY_HIGH_ACCURACY, 1000 ).build();
		Notification notification = new Notification.Builder( app, "location" ).setSmallIcon( android.R.drawable.ic_dialog_map ).build();
		service.startLocationUpdates( request, notification );
		// The recorded arguments are the request, the LocationCallback and the looper, in that
		// order.
		Object[] requested = calls.get( "requestLocationUpdates" );
		assertSame( request, requested[0] );
		assertSame( Looper.getMainLooper(), requested[2] );
		// Starting updates also puts the service in the foreground with the given notification.
		assertSame( notification, shadowOf( service ).getLastForegroundNotification() );

		LocationCallback callback = (LocationCallback) requested[1];
		// Two locations in one result yield a single event, and it carries the later one, 48.86.
		callback.onLocationResult( LocationResult.create( List.of( location( 48.85, 2.35, 500 ), location( 48.86, 2.35, 1500 ) ) ) );
		assertEquals( 1, events.size() );
		assertTrue( events.get( 0 ).startsWith( "location:update|48.860000,2.350000," ) );

		service.stopLocationUpdates();
		// Removal uses the very callback given at the start, and stopping also stops the service
		// itself.
		assertSame( callback, calls.get( "removeLocationUpdates" )[0] );
		assertTrue( shadowOf( service ).isStoppedBySelf() );

		// a client that unbinds without stopping: the service's end removes the updates
		calls.clear();
		service.startLocationUpdates( request, notification );
		controller.unbind().destroy();
		assertSame( callback, calls.get( "removeLocationUpdates" )[0] );
	}

	@Test
	public void geofenceTransitionServiceHandsTheEventToTheHandler() throws Exception
	{
		// The region is stored first, since the transition is acted on only for stored
		// identifiers.
		new LocationPersistentStore( app ).setRegion( "office", region( "office", "" ) );
		Intent intent = geofenceBroadcast( app, Geofence.GEOFENCE_TRANSITION_EXIT, null, region( "office", "" ) );
		// startCommand takes flags 0 and start id 1; the work ends asynchronously, hence await.
		Robolectric.buildService( GeofenceTransitionService.class, intent ).create().startCommand( 0, 1 );
		await( () -> !events.isEmpty() );
		assertEquals( List.of( "geofence:exit|office" ), events );

		// An intent carrying only this error code is expected to surface as an extension:error
		// event named GEOFENCE_NOT_AVAILABLE.
		Intent failed = new Intent().putExtra( "gms_error_code", 1000 );
		Robolectric.buildService( GeofenceTransitionService.class, failed ).create().startCommand( 0, 2 );
		await( () -> events.size() == 2 );
		assertEquals( "extension:error|GEOFENCE_NOT_AVAILABLE", events.get( 1 ) );
	}

	@Test
	public void bootRegistersEveryStoredRegionAgainWhenAProviderIsOn() throws Exception
	{
		LocationPersistentStore store = new LocationPersistentStore( app );
		store.setRegion( "home", region( "home", "" ) );
		store.setRegion( "office", region( "office", "" ) );
		LocationManager locationManager = (LocationManager) app.getSystemService( Context.LOCATION_SERVICE );
		// With both GPS and network providers off, the boot broadcast starts no service.
		shadowOf( locationManager ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		shadowOf( locationManager ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );

		app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertNull( shadowOf( app ).getNextStartedService() );

		// Turning on the network provider alone is enough for boot to start the restart service.
		shadowOf( locationManager ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, true );
		app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		shadowOf( Looper.getMainLooper() ).idle();
		Intent restart = shadowOf( app ).getNextStartedService();
		assertEquals( GeofenceRestartService.class.getName(), restart.getComponent().getClassName() );

		Robolectric.buildService( GeofenceRestartService.class, restart ).create().startCommand( 0, 1 );
		// no Play services app here: the geofencing client answers with a failure
		await( () -> logged( "addGeofences(): onFailure()" ) );
		assertTrue( logged( "Region: home" ) && logged( "Region: office" ) );
		// FLAG_NO_CREATE returns an existing PendingIntent or null, so non-null shows the restart
		// created the broadcast PendingIntent for GeofenceTransitionReceiver with request code 0.
		assertNotNull( PendingIntent.getBroadcast( app, 0, new Intent( app, GeofenceTransitionReceiver.class ),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE ) );
	}
}
