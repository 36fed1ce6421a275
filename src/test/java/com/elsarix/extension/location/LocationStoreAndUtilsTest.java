/*
 * Checks that LocationPersistentStore keeps the location request and the regions, and the
 * extension's small utility classes. A second store opened over the same application stands for a
 * restart and must read back what the first one wrote. The utilities test covers the permissions
 * found in the manifest, building a Position from an FREObject, and the distance between two
 * positions.
 */
package com.elsarix.extension.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.adobe.fre.FREObject;
import com.elsarix.extension.location.geofences.Region;
import com.elsarix.extension.location.location.LocationRequest;
import com.elsarix.extension.location.location.LocationUtils;
import com.elsarix.extension.location.location.PermissionsHelper;
import com.elsarix.extension.location.location.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationStoreAndUtilsTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theRequestAndTheRegionsSurviveARestart()
	{
		LocationPersistentStore store = new LocationPersistentStore( app );
		LocationRequest request = store.getRequest();
		// A request that was never stored comes back with interval -1.
		assertEquals( -1, request.interval );
		request.interval = 5000;
		request.updateUrl = "http://127.0.0.1:1/update";
		request.lastUpdateTime = 1234567890123L;
		store.setRequest( request );
		Region region = LocationFixtures.region( "home", "http://127.0.0.1:1/home" );
		region.startApplicationOnEnter = true;
		region.transitionType = 1;
		store.setRegion( "home", region );

		// A new store instance has no state of its own, so every value below comes from what was
		// persisted.
		LocationPersistentStore restarted = new LocationPersistentStore( app );
		LocationRequest read = restarted.getRequest();
		assertEquals( 5000, read.interval );
		assertEquals( "http://127.0.0.1:1/update", read.updateUrl );
		assertEquals( 1234567890123L, read.lastUpdateTime );
		Region home = restarted.getRegion( "home" );
		assertEquals( 51.5, home.latitude, 1e-5 );
		assertEquals( 100, home.radius, 0 );
		assertEquals( "entered home", home.enterData );
		assertTrue( home.startApplicationOnEnter );
		assertEquals( 1, home.transitionType );
		// The fixture never sets expirationDuration, and it reads back as -1.
		assertEquals( -1L, home.expirationDuration );
	}

	@Test
	public void theIdentifierListHoldsEachStoredRegionOnce()
	{
		LocationPersistentStore store = new LocationPersistentStore( app );
		assertEquals( List.of(), store.getIdentifiers() );
		store.setRegion( "a", LocationFixtures.region( "a", "" ) );
		store.setRegion( "b", LocationFixtures.region( "b", "" ) );
		// Storing "a" again keeps a single entry, and "a" stays first in the list.
		store.setRegion( "a", LocationFixtures.region( "a", "" ) );
		assertEquals( List.of( "a", "b" ), store.getIdentifiers() );

		store.clearRegion( "a" );
		// Clearing an identifier that was never stored changes nothing.
		store.clearRegion( "unknown" );
		assertEquals( List.of( "b" ), store.getIdentifiers() );
		assertNull( store.getRegion( "a" ) );
		assertNull( store.getRegion( "unknown" ) );
	}

	@Test
	public void utilities() throws Exception
	{
		// The manifest's location permissions are expected coarse first, then fine.
		assertArrayEquals( new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
				PermissionsHelper.getPermissionsFromManifest( app ) );

		FREObject o = FREObject.newObject( "Object", null );
		// Seven properties get the values 0 to 6 as doubles, so longitude, second in the list, is
		// 1.0; heading is left out.
		String[] names = { "latitude", "longitude", "altitude", "horizontalAccuracy", "verticalAccuracy", "timestamp", "speed" };
		for (int i = 0; i < names.length; i++)
		{
			o.setProperty( names[i], FREObject.newObject( (double) i ) );
		}
		// Without a heading property, fromFREObject throws NullPointerException.
		assertThrows( NullPointerException.class, () -> Position.fromFREObject( o ) );
		// heading is given as the int 90 and read back as the double 90.0.
		o.setProperty( "heading", FREObject.newObject( 90 ) );
		Position p = Position.fromFREObject( o );
		assertEquals( 1.0, p.longitude, 0 );
		assertEquals( 90.0, p.heading, 0 );

		Position equator = new Position();
		Position east = new Position();
		east.longitude = 1;
		// One degree of longitude on the equator is about 111319 m on the WGS84 ellipsoid, checked
		// to within 200 m; the utility is built with null.
		float distance = new LocationUtils( null ).distanceBetween( equator, east );
		assertEquals( 111319, distance, 200 );
	}
}
