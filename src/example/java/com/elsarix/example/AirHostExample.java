/*
 * Drives each extension the way the AIR runtime would, inside one Robolectric activity built in
 * run. Each scenario loads its extension with load, which initializes it, creates its context,
 * binds the shared activity and prints every status event. Functions are then called by name
 * through call and their results printed. The Android side is played through Robolectric: fake
 * sensors and their readings, broadcasts, AIR's activity callbacks, and idling the main looper so
 * posted work runs. The scenarios share only the activity, so sensors added in compass stay on its
 * sensor manager.
 */
package com.elsarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.extension.compass.CompassExtension;
import com.elsarix.extension.googleplay.appupdate.AppupdateContext;
import com.elsarix.extension.googleplay.appupdate.AppupdateExtension;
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
import org.robolectric.shadows.ShadowAlertDialog;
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
	/**
	 * Set once in run before any scenario, since load binds every context to it.
	 */
	private Activity activity;

	@Test
	public void run() throws Exception
	{
		// setup takes the activity through create, start and resume, so it is live enough to give
		// system services and send broadcasts.
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		compass();
		location();
		appupdate();
		firebaseAuth();
	}


	/**
	 * Follows the runtime's order: initialize, then createContext, then setActivity before any
	 * function runs, since functions such as the appupdate isSupported read the context's
	 * activity. The type argument is empty, and the listener prints each code and level the
	 * context dispatches.
	 */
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
		// An unknown name gives null from the map and so a NullPointerException here; a function's
		// null answer prints as null.
		FREObject result = context.getFunctions().get( name ).call( context, args );
		System.out.println( "  " + name + "() -> " + result );
	}


	private void compass()
	{
		// The shadow lets the example add fake sensors and push readings straight to the listeners
		// the extension registers.
		ShadowSensorManager sensors = shadowOf( (SensorManager) activity.getSystemService( Context.SENSOR_SERVICE ) );
		Sensor accelerometer = ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER );
		Sensor magnetometer = ShadowSensor.newInstance( Sensor.TYPE_MAGNETIC_FIELD );
		Sensor uncalibrated = ShadowSensor.newInstance( Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED );
		// The test shows the accelerometer and magnetic field sensor together make isSupported
		// true; the uncalibrated one serves the magneticFieldSensor_ functions.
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

		// The rate goes in as an int FREObject; the string passed at the end shows what a wrong
		// type does.
		call( context, "register", FREObject.newObject( SensorManager.SENSOR_DELAY_UI ) );
		// The middle vector is the test's reading, which gives a raw heading of -90, the device
		// pointing west.
		float[][] magnetic = { { 0, 30, -40 }, { 30, 0, -40 }, { -30, 0, -40 } };
		for (float[] field : magnetic)
		{
			System.out.printf( "  device flat, magnetic field (%.0f, %.0f, %.0f)%n", field[0], field[1], field[2] );
			// Gravity of 9.81 on z alone stands for a device lying flat; it precedes every
			// magnetic reading, the same order the test uses.
			sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( accelerometer, new float[]{ 0, 0, 9.81f } ).build(), accelerometer );
			sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( magnetometer, field ).build(), magnetometer );
		}
		call( context, "unregister" );

		// Registering with true and then with false, both at rate 3, leads to both calibrated and
		// uncalibrated readings being sent, as the test's events show.
		call( context, "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( true ) );
		call( context, "magneticFieldSensor_register", FREObject.newObject( 3 ), FREObject.newObject( false ) );
		call( context, "magneticFieldSensor_isRegistered" );
		// The test shows such readings come out as the calibrated and the uncalibrated updated
		// events, each ending in its accuracy, here 3 and 2.
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( magnetometer, new float[]{ 12, -5, 40 } ).setAccuracy( 3 ).build(), magnetometer );
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder( uncalibrated, new float[]{ 14, -4, 43, 2, 1, 3 } ).setAccuracy( 2 ).build(), uncalibrated );
		call( context, "magneticFieldSensor_unregister" );

		System.out.println( "  a wrong argument type:" );
		// The test shows this answers null and dispatches one extension:error event, which the
		// status listener prints.
		call( context, "register", FREObject.newObject( "fast" ) );
		extension.dispose();
	}


	private void location() throws Exception
	{
		LocationExtension extension = new LocationExtension();
		// The location context has no functions; GeofenceHandler reaches it through the static
		// LocationExtension.context, so loading is all that is needed.
		load( extension );
		LocationFixtures.PostServer server = new LocationFixtures.PostServer();

		LocationPersistentStore store = new LocationPersistentStore( activity );
		// The request is read, changed and written back, so code that reads the store when a
		// broadcast arrives finds the server's url.
		LocationRequest request = store.getRequest();
		request.updateUrl = server.url( "/location" );
		request.updateData = "{\"device\":\"example\"}";
		store.setRequest( request );
		Region harbour = LocationFixtures.region( "harbour", server.url( "/geofence" ) );
		// Stored under its identifier because GeofenceHandler looks regions up by the triggering
		// geofence's request id.
		store.setRegion( harbour.identifier, harbour );
		System.out.println( "  stored a request posting to " + request.updateUrl + " and region " + harbour.identifier );

		System.out.println( "  Android delivers a fused location broadcast:" );
		// deliver returns only after the main looper has run the receiver, so the post has been
		// started before the server is read.
		deliver( LocationFixtures.locationBroadcast( activity, LocationFixtures.location( 51.5074, -0.1278, 1700000000000L ) ) );
		System.out.println( "  server got  " + server.next( 5000 ) );

		System.out.println( "  Android delivers a geofence enter transition:" );
		// GeofenceHandler.handleTransition posts the region's identifier and enter data to its
		// enterUrl when that is not empty, then sends geofence:enter if the location context
		// exists.
		deliver( LocationFixtures.geofenceBroadcast( activity, Geofence.GEOFENCE_TRANSITION_ENTER,
				LocationFixtures.location( 51.5, -0.12, 1700000060000L ), harbour ) );
		System.out.println( "  server got  " + server.next( 5000 ) );

		server.stop();
		extension.dispose();
	}


	private void appupdate()
	{
		AppupdateExtension extension = new AppupdateExtension();
		FREContext context = load( extension );
		for (String name : new String[]{ "isSupported", "version", "implementation" })
		{
			call( context, name );
		}

		((AppupdateContext) context).registerActivityStateListener( new ActivityStateListener()
		{
			// Each override only prints, so the output shows which callbacks reached the listener
			// registered with the context.
			@Override public void onActivityResult( int requestCode, int resultCode, Intent data ) { System.out.println( "  listener onActivityResult( " + requestCode + ", " + resultCode + ", " + data + " )" ); }
			@Override public void onStart() { System.out.println( "  listener onStart()" ); }
			@Override public void onRestart() { System.out.println( "  listener onRestart()" ); }
			@Override public void onResume() { System.out.println( "  listener onResume()" ); }
			@Override public void onPause() { System.out.println( "  listener onPause()" ); }
			@Override public void onStop() { System.out.println( "  listener onStop()" ); }
			@Override public void onDestroy() { System.out.println( "  listener onDestroy()" ); }
			@Override public void onConfigurationChanged( Configuration newConfig ) { System.out.println( "  listener onConfigurationChanged( orientation " + newConfig.orientation + " )" ); }
		} );

		// The wrapper plays AIR's activity; its dispatch calls are how the example feeds results,
		// states and configuration changes to the context.
		AndroidActivityWrapper aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		System.out.println( "  AIR's activity reports a result, each state and a configuration change:" );
		aaw.dispatchActivityResult( 1001, Activity.RESULT_OK, new Intent( "com.example.UPDATED" ) );
		// Every ActivityState value is sent, so each lifecycle callback gets a chance to print.
		for (AndroidActivityWrapper.ActivityState state : AndroidActivityWrapper.ActivityState.values())
		{
			aaw.dispatchActivityStateChanged( state );
		}
		Configuration landscape = new Configuration();
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		aaw.dispatchConfigurationChanged( landscape );

		// The context is disposed before the extension, whose dispose only clears the static
		// context.
		context.dispose();
		extension.dispose();
		System.out.println( "  disposed; AIR's activity reports a result and a pause:" );
		// A null Intent and PAUSED after disposal; if no listener line prints here, the disposed
		// context no longer forwards.
		aaw.dispatchActivityResult( 1002, Activity.RESULT_CANCELED, null );
		aaw.dispatchActivityStateChanged( AndroidActivityWrapper.ActivityState.PAUSED );
		System.out.println( "  (nobody received them)" );
	}


	private void firebaseAuth()
	{
		// Fully qualified because several packages each have a MyExtension.
		FREContext context = load( new com.zalvolio.firebase.auth.MyExtension() );
		// In these calls the first string names the command and the rest are its arguments.
		FREFunction command = context.getFunctions().get( "AirCommand" );
		String email = "ada@example.com";
		String[][] commands = { { "isTestVersion" }, { "init" }, { "initAuthListener" }, { "addAuthStateListener" },
				{ "createUserWithEmailAndPassword", email, "analytical" }, { "signOut" },
				{ "signInWithEmailPass", email, "wrong-password" }, { "signInWithEmailPass", email, "analytical" }, { "getCurrentUser" } };
		for (String[] args : commands)
		{
			// Each string becomes its own FREObject, so init is sent as one argument and a sign-in
			// as three.
			FREObject[] objects = new FREObject[args.length];
			for (int i = 0; i < args.length; i++)
			{
				objects[i] = FREObject.newObject( args[i] );
			}
			FREObject result = command.call( context, objects );
			System.out.println( "  AirCommand( " + String.join( ", ", args ) + " ) -> " + result );
			// Idling runs work the command posted to the main looper, such as a dialog, before the
			// next command.
			shadowOf( Looper.getMainLooper() ).idle();
			// The example expects isTestVersion to have shown an alert dialog, and prints its
			// title and message.
			if (args[0].equals( "isTestVersion" ))
			{
				ShadowAlertDialog dialog = shadowOf( ShadowAlertDialog.getLatestAlertDialog() );
				System.out.println( "  dialog shown: " + dialog.getTitle() + " / " + dialog.getMessage() );
			}
		}

		// Each dependency extension also exposes AirCommand, called here with no arguments and
		// disposed straight after.
		for (FREExtension extension : new FREExtension[]{ new com.zalvolio.dependency.firebase.auth.MyExtension(),
				new com.zalvolio.dependency.firebase.crash.MyExtension(), new com.zalvolio.dependency.flags.MyExtension() })
		{
			FREContext dependency = load( extension );
			FREObject result = dependency.getFunctions().get( "AirCommand" ).call( dependency, new FREObject[0] );
			System.out.println( "  AirCommand() -> " + result );
			extension.dispose();
		}
	}


	private void deliver( Intent broadcast )
	{
		// Robolectric queues the broadcast on the main looper; idling it runs the receiver before
		// deliver returns.
		activity.sendBroadcast( broadcast );
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
