/*
 * Checks the compass extension against Robolectric's fake sensor manager. setUp builds an
 * activity, creates a context bound to it and records each status event as "code|level"; each test
 * adds only the sensors it needs, calls functions by name, pushes readings and compares the
 * recorded events. The events appear right after each call or reading, so the tests read them
 * without waiting.
 */
package com.elsarix.extension.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassExtensionTest
{
	private FREContext context;
	private ShadowSensorManager sensors;
	/**
	 * Kept in dispatch order; tests read entries by index.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		sensors = shadowOf( (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE ) );
		CompassExtension extension = new CompassExtension();
		extension.initialize();
		context = extension.createContext( "" );
		context.setActivity( activity );
		// Each event is stored as code, a bar, then level, which assertHeading splits apart again.
		context.setStatusEventListener( ( code, level ) -> events.add( code + "|" + level ) );
	}

	private Sensor addSensor( int type )
	{
		// Registered with the shadow so the extension can find a sensor of this type.
		Sensor sensor = ShadowSensor.newInstance( type );
		sensors.addSensor( sensor );
		return sensor;
	}

	private String call( String name, FREObject... args )
	{
		FREObject result = context.getFunctions().get( name ).call( context, args );
		// Null stays null for assertNull; booleans come back as "true" or "false".
		return result == null ? null : result.toString();
	}

	private void send( Sensor sensor, float... values )
	{
		// Every reading gets accuracy 3, which is why the magnetic events end in ",3".
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( sensor, values ).setAccuracy( 3 ).build(), sensor );
	}

	private static void assertHeading( String code, double heading, String event )
	{
		// The class [|,] splits on both separators, so "heading:updated|346.5,346.5" gives the
		// code, then the two values checked against the heading within 0.001.
		String[] parts = event.split( "[|,]" );
		assertEquals( code, parts[0] );
		assertEquals( heading, Double.parseDouble( parts[1] ), 0.001 );
		assertEquals( heading, Double.parseDouble( parts[2] ), 0.001 );
	}

	@Test
	public void answersSupportVersionAndImplementationFromTheDevice()
	{
		// isSupported needs both sensors: false with none, false with the accelerometer alone,
		// true once the magnetic field sensor is added.
		assertEquals( "false", call( "isSupported" ) );
		addSensor( Sensor.TYPE_ACCELEROMETER );
		assertEquals( "false", call( "isSupported" ) );
		addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		assertEquals( "true", call( "isSupported" ) );
		assertEquals( CompassContext.VERSION, call( "version" ) );
		assertEquals( "Android", call( "implementation" ) );
	}

	@Test
	public void answersAuthorisation()
	{
		// These authorisation answers are fixed; nothing is set up for them.
		assertEquals( "true", call( "hasAuthorisation" ) );
		assertEquals( "authorised", call( "authorisationStatus" ) );
		assertEquals( "false", call( "requestAuthorisation" ) );
	}

	@Test
	public void readingsBecomeHeadingEvents()
	{
		Sensor accelerometer = addSensor( Sensor.TYPE_ACCELEROMETER );
		Sensor magnetometer = addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		assertEquals( "true", call( "register", FREObject.newObject( SensorManager.SENSOR_DELAY_UI ) ) );
		// A second register, here with no rate argument, answers false.
		assertEquals( "false", call( "register" ) );

		send( accelerometer, 0, 0, 9.81f );
		send( magnetometer, 30, 0, -40 );
		// the device points west: raw azimuth -90, low-pass filtered 15% of the way, shifted into 0-360
		assertEquals( 3, events.size() );
		// The first event is expected verbatim, before any heading has been filtered.
		assertEquals( "heading:updated|0.000000,0.000000,-1", events.get( 0 ) );
		assertHeading( "heading:raw:updated", -90, events.get( 1 ) );
		// Filtering moves from 0 by 15% of -90, giving -13.5, and adding 360 gives 346.5.
		assertHeading( "heading:updated", 346.5, events.get( 2 ) );

		// The accuracy callback is invoked directly on the first registered listener and must
		// surface as accuracy:changed with the new value.
		sensors.getListeners().get( 0 ).onAccuracyChanged( magnetometer, 2 );
		assertEquals( "accuracy:changed|2", events.get( 3 ) );

		assertEquals( "true", call( "unregister" ) );
		// A second unregister answers false, and no sensor listener remains.
		assertEquals( "false", call( "unregister" ) );
		assertTrue( sensors.getListeners().isEmpty() );

		// the runtime disposes the context while the sensor is registered
		assertEquals( "true", call( "register", FREObject.newObject( SensorManager.SENSOR_DELAY_UI ) ) );
		// The assertion after shows dispose leaves no sensor listener registered.
		context.dispose();
		assertTrue( sensors.getListeners().isEmpty() );
	}

	@Test
	public void magneticFieldReadingsOfBothKinds()
	{
		assertEquals( "false", call( "magneticFieldSensor_isCalibratedDataAvailable" ) );
		// With no magnetic sensor, data is unavailable and register answers false.
		assertEquals( "false", call( "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( true ) ) );
		Sensor calibrated = addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		Sensor uncalibrated = addSensor( Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED );
		assertEquals( "true", call( "magneticFieldSensor_isCalibratedDataAvailable" ) );
		assertEquals( "true", call( "magneticFieldSensor_isUncalibratedDataAvailable" ) );
		assertEquals( "false", call( "magneticFieldSensor_isRegistered" ) );

		assertEquals( "true", call( "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( true ) ) );
		// Registering again with false also answers true; both kinds of reading then arrive.
		assertEquals( "true", call( "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( false ) ) );
		assertEquals( "true", call( "magneticFieldSensor_isRegistered" ) );
		send( calibrated, 1, 2, 3 );
		send( uncalibrated, 4, 5, 6, 0, 0, 0 );
		// A magnetic:field:available event with an empty level comes first, and the uncalibrated
		// event carries only the first three of its six values plus the accuracy.
		assertEquals( List.of( "magnetic:field:available|",
				"magnetic:field:updated|1.000000,2.000000,3.000000,3",
				"magnetic:field:uncalibrated:updated|4.000000,5.000000,6.000000,3" ), events );

		assertEquals( "true", call( "magneticFieldSensor_unregister" ) );
		assertEquals( "false", call( "magneticFieldSensor_unregister" ) );
		assertTrue( sensors.getListeners().isEmpty() );
	}

	@Test
	public void aFailingCallReportsAnErrorAndAnswersNull()
	{
		addSensor( Sensor.TYPE_ACCELEROMETER );
		addSensor( Sensor.TYPE_MAGNETIC_FIELD );
		// A string where the rate should be makes the call answer null with exactly one
		// extension:error event, and the magnetic field sensor stays unregistered.
		assertNull( call( "register", FREObject.newObject( "fast" ) ) );
		assertEquals( 1, events.size() );
		assertTrue( events.get( 0 ).startsWith( "extension:error|" ) );
		assertEquals( "false", call( "magneticFieldSensor_isRegistered" ) );

		// A context that is not a CompassContext; its null functions map is never read, since it
		// is only passed in.
		FREContext foreign = new FREContext()
		{
			@Override public java.util.Map<String, com.adobe.fre.FREFunction> getFunctions() { return null; }
			@Override public void dispose() { }
		};
		// The call answers null and adds a second error event whose message starts with "class",
		// as a ClassCastException's does.
		assertNull( context.getFunctions().get( "authorisationStatus" ).call( foreign, new FREObject[0] ) );
		assertTrue( events.get( 1 ).startsWith( "extension:error|class" ) );
	}
}
