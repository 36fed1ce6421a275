package com.elsarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.elsarix.extension.compass.CompassExtension;
import com.elsarix.extension.location.LocationExtension;
import com.elsarix.extension.location.LocationFixtures;
import com.elsarix.extension.location.LocationPersistentStore;
import com.elsarix.extension.location.geofences.Region;
import com.elsarix.extension.location.location.LocationRequest;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start: plays AIR's part for each extension under Robolectric, the Android host. It loads the
 * extension, creates its context, calls its functions by name and prints what AIR would receive.
 * It asserts nothing. Run it with: mvn -q test -Dtest=AirHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample
{
	private Activity activity;

	@Test
	public void run() throws Exception
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		compass();
		location();
	}


	private FREContext load( FREExtension extension )
	{
		System.out.println( "\n== " + extension.getClass().getName() );
		extension.initialize();
		FREContext context = extension.createContext( "" );
		context.setActivity( activity );
		context.setStatusEventListener( ( code, level ) -> System.out.println( "  event  " + code + " : " + level ) );
		return context;
	}


	private static void call( FREContext context, String name, FREObject... args )
	{
		FREObject result = context.getFunctions().get( name ).call( context, args );
		System.out.println( "  " + name + "() -> " + result );
	}


	private void compass()
	{
		ShadowSensorManager sensors = shadowOf( (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE ) );
		Sensor accelerometer = ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER );
		Sensor magnetometer = ShadowSensor.newInstance( Sensor.TYPE_MAGNETIC_FIELD );
		Sensor uncalibrated = ShadowSensor.newInstance( Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED );
		sensors.addSensor( accelerometer );
		sensors.addSensor( magnetometer );
		sensors.addSensor( uncalibrated );

		CompassExtension extension = new CompassExtension();
		FREContext context = load( extension );
		for (String name : new String[]{ "isSupported", "version", "implementation", "hasAuthorisation",
				"authorisationStatus", "requestAuthorisation", "magneticFieldSensor_isCalibratedDataAvailable",
				"magneticFieldSensor_isUncalibratedDataAvailable", "magneticFieldSensor_isRegistered" })
		{
			call( context, name );
		}

		call( context, "register", FREObject.newObject( SensorManager.SENSOR_DELAY_UI ) );
		float[][] magnetic = { { 0, 30, -40 }, { 30, 0, -40 }, { -30, 0, -40 } };
		for (float[] field : magnetic)
		{
			System.out.printf( "  device flat, magnetic field (%.0f, %.0f, %.0f)%n", field[0], field[1], field[2] );
			sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( accelerometer, new float[]{ 0, 0, 9.81f } ).build(), accelerometer );
			sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( magnetometer, field ).build(), magnetometer );
		}
		call( context, "unregister" );

		call( context, "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( true ) );
		call( context, "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( false ) );
		call( context, "magneticFieldSensor_isRegistered" );
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( magnetometer, new float[]{ 12, -5, 40 } ).setAccuracy( 3 ).build(), magnetometer );
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( uncalibrated, new float[]{ 14, -4, 43, 2, 1, 3 } ).setAccuracy( 2 ).build(), uncalibrated );
		call( context, "magneticFieldSensor_unregister" );

		System.out.println( "  a wrong argument type:" );
		call( context, "register", FREObject.newObject( "fast" ) );
		extension.dispose();
	}


	private void location() throws Exception
	{
		LocationExtension extension = new LocationExtension();
		load( extension );
		LocationFixtures.PostServer server = new LocationFixtures.PostServer();

		LocationPersistentStore store = new LocationPersistentStore( activity );
		LocationRequest request = store.getRequest();
		request.updateUrl = server.url( "/location" );
		request.updateData = "{\"device\":\"example\"}";
		store.setRequest( request );
		Region harbour = LocationFixtures.region( "harbour", server.url( "/geofence" ) );
		store.setRegion( harbour.identifier, harbour );
		System.out.println( "  stored a request posting to " + request.updateUrl + " and region " + harbour.identifier );

		System.out.println( "  Android delivers a fused location broadcast:" );
		deliver( LocationFixtures.locationBroadcast( activity, LocationFixtures.location( 51.5074, -0.1278, 1700000000000L ) ) );
		System.out.println( "  server got  " + server.next( 5000 ) );

		System.out.println( "  Android delivers a geofence enter transition:" );
		deliver( LocationFixtures.geofenceBroadcast( activity, Geofence.GEOFENCE_TRANSITION_ENTER,
				LocationFixtures.location( 51.5, -0.12, 1700000060000L ), harbour ) );
		System.out.println( "  server got  " + server.next( 5000 ) );

		server.stop();
		extension.dispose();
	}


	private void deliver( Intent broadcast )
	{
		activity.sendBroadcast( broadcast );
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
