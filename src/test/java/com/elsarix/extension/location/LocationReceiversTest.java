/*
 * Sends fused-location and geofencing broadcasts to the location extension's receivers and checks
 * the status events raised and the HTTP posts made. setUp opens a LocationPersistentStore over the
 * application, starts a PostServer and creates a context whose status events are recorded as
 * "code|level". Tests write the request or regions to the store first, because the receivers act
 * on what is stored. broadcast then runs the main looper, so the receiver has handled the intent
 * before the test asserts. Posts arrive on the server's thread and are read with a timeout.
 */
package com.elsarix.extension.location;

import static com.elsarix.extension.location.LocationFixtures.geofenceBroadcast;
import static com.elsarix.extension.location.LocationFixtures.location;
import static com.elsarix.extension.location.LocationFixtures.locationBroadcast;
import static com.elsarix.extension.location.LocationFixtures.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elsarix.extension.location.geofences.Region;
import com.elsarix.extension.location.location.LocationRequest;
import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiversTest
{
	private Application app;
	private LocationPersistentStore store;
	private LocationFixtures.PostServer server;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		store = new LocationPersistentStore( app );
		server = new LocationFixtures.PostServer();
		// The context itself is not kept; only its status listener matters, and the events the
		// receivers raise are expected to land in events.
		new LocationExtension().createContext( "" ).setStatusEventListener( ( code, level ) -> events.add( code + "|" + level ) );
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private void broadcast( Intent intent )
	{
		app.sendBroadcast( intent );
		// Idling the main looper runs the pending broadcast delivery, so the receiver has finished
		// before the next line.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void aLocationBroadcastBecomesAnEventAndIsPostedNoMoreOftenThanTheMinimumInterval() throws Exception
	{
		// The request is read, changed and written back; the receiver sees only what is in the
		// store.
		LocationRequest request = store.getRequest();
		request.updateUrl = server.url( "/update" );
		request.updateData = "{\"user\":7}";
		// Posts may be made at most once per 60000 ms.
		request.updateMinimumInterval = 60000;
		store.setRequest( request );

		broadcast( locationBroadcast( app, location( 51.5, -0.12, 1000 ) ) );
		// Numbers are printed with six decimals: 51.5 and -0.12 are the coordinates, 12 and 5 the
		// fixture's altitude and accuracy, and 1000 the location's time.
		assertEquals( List.of( "location:update|51.500000,-0.120000,12.000000,5.000000,0.000000,1000,0.000000,0.000000,false" ), events );
		String post = server.next( 5000 );
		assertTrue( post, post.startsWith( "POST /update " ) );
		// The body after the method and path is JSON holding a location object and the request's
		// data as a string.
		JSONObject body = new JSONObject( post.substring( "POST /update ".length() ) );
		assertEquals( 51.5, body.getJSONObject( "location" ).getDouble( "latitude" ), 0 );
		assertEquals( 1000, body.getJSONObject( "location" ).getLong( "timestamp" ) );
		assertEquals( "{\"user\":7}", body.getString( "data" ) );

		// within the interval: an event, no post
		broadcast( locationBroadcast( app, location( 51.6, -0.12, 2000 ) ) );
		// The second broadcast still raises an event, but the interval is measured in wall-clock
		// time from the stored lastUpdateTime, and less than 60 s has passed, so nothing is
		// posted.
		assertEquals( 2, events.size() );
		assertNull( server.next( 300 ) );

		// the interval has passed since the stored last update
		request = store.getRequest();
		assertTrue( System.currentTimeMillis() - request.lastUpdateTime < 60000 );
		// Moving the last update back by 60001 ms puts now minus last at least 1 ms past the 60000
		// ms interval, so the next broadcast posts.
		request.lastUpdateTime -= 60001;
		store.setRequest( request );
		broadcast( locationBroadcast( app, location( 51.7, -0.12, 3000 ) ) );
		assertTrue( server.next( 5000 ).contains( "\"timestamp\":3000" ) );
	}

	@Test
	public void aGeofenceTransitionActsOnTheStoredRegion() throws Exception
	{
		// The stored region has the server's URL, while the broadcast's regions have an empty one;
		// posts reaching /home show the receiver acts on the stored region found by identifier.
		store.setRegion( "home", region( "home", server.url( "/home" ) ) );

		broadcast( geofenceBroadcast( app, Geofence.GEOFENCE_TRANSITION_ENTER, location( 51.5, -0.12, 1000 ), region( "home", "" ) ) );
		assertEquals( List.of( "geofence:enter|home,51.500000,-0.120000,12.000000,5.000000,0.000000,1000,0.000000,0.000000,false" ), events );
		assertEquals( "POST /home {\"identifier\":\"home\",\"data\":\"entered home\"}", server.next( 5000 ) );
		// startApplicationOnEnter is left false in the fixture, so no activity is started.
		assertNull( shadowOf( app ).getNextStartedActivity() );

		broadcast( geofenceBroadcast( app, Geofence.GEOFENCE_TRANSITION_EXIT, location( 51.6, -0.12, 2000 ), region( "home", "" ) ) );
		assertTrue( events.get( 1 ).startsWith( "geofence:exit|home,51.600000" ) );
		assertEquals( "POST /home {\"identifier\":\"home\",\"data\":\"left home\"}", server.next( 5000 ) );
	}

	@Test
	public void enteringARegionThatAsksForItStartsTheApplication() throws Exception
	{
		// Registers an activity with a MAIN and LAUNCHER filter, so the package has a launch
		// activity to start.
		ComponentName main = new ComponentName( app, Activity.class );
		IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
		launcher.addCategory( Intent.CATEGORY_LAUNCHER );
		shadowOf( app.getPackageManager() ).addActivityIfNotPresent( main );
		shadowOf( app.getPackageManager() ).addIntentFilterForActivity( main, launcher );
		Region home = region( "home", "" );
		home.startApplicationOnEnter = true;
		store.setRegion( "home", home );

		// With a null triggering location the event holds only the identifier.
		broadcast( geofenceBroadcast( app, Geofence.GEOFENCE_TRANSITION_EXIT, null, home ) );
		assertEquals( List.of( "geofence:exit|home" ), events );
		// Only an enter transition starts the application, so this exit starts nothing.
		assertNull( shadowOf( app ).getNextStartedActivity() );

		broadcast( geofenceBroadcast( app, Geofence.GEOFENCE_TRANSITION_ENTER, null, home ) );
		Intent started = shadowOf( app ).getNextStartedActivity();
		assertNotNull( started );
		assertEquals( Activity.class.getName(), started.getComponent().getClassName() );
		// The region's URL is empty, so entering starts the app but posts nothing.
		assertNull( server.next( 300 ) );
	}

	@Test
	public void aGeofenceWithoutAStoredRegionIsSkipped() throws Exception
	{
		store.setRegion( "home", region( "home", server.url( "/home" ) ) );
		// "unknown" has no stored region and yields no event, while "home" in the same broadcast
		// is still handled.
		broadcast( geofenceBroadcast( app, Geofence.GEOFENCE_TRANSITION_ENTER, null, region( "unknown", "" ), region( "home", "" ) ) );
		assertEquals( List.of( "geofence:enter|home" ), events );
	}
}
