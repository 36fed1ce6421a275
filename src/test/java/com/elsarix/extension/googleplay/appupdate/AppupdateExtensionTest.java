/*
 * Checks the app-update extension's answers and its relay of activity events to registered
 * listeners. setUp initializes the extension, creates a context and attaches a Robolectric
 * activity. Each test then either calls a function by name through call, or dispatches events on
 * the shared AndroidActivityWrapper and compares what the listener appended to received. tearDown
 * disposes the context before the extension.
 */
package com.elsarix.extension.googleplay.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.AndroidActivityWrapper.ActivityState;
import com.adobe.fre.FREObject;
import com.elsarix.core.ActivityStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppupdateExtensionTest
{
	/**
	 * Dispatching on this wrapper is how the tests feed the context activity results, state
	 * changes and configuration changes.
	 */
	private final AndroidActivityWrapper aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
	private final AppupdateExtension extension = new AppupdateExtension();
	private AppupdateContext context;
	/**
	 * Each callback appends exactly one string, so the order and the number of deliveries can be
	 * compared as a single list.
	 */
	private final List<String> received = new ArrayList<>();

	private final ActivityStateListener listener = new ActivityStateListener()
	{
		// getAction is read from the Intent, so every result dispatched here carries one ("done"
		// and "late").
		@Override public void onActivityResult( int requestCode, int resultCode, Intent data ) { received.add( "result " + requestCode + " " + resultCode + " " + data.getAction() ); }
		@Override public void onStart() { received.add( "start" ); }
		@Override public void onRestart() { received.add( "restart" ); }
		@Override public void onResume() { received.add( "resume" ); }
		@Override public void onPause() { received.add( "pause" ); }
		@Override public void onStop() { received.add( "stop" ); }
		@Override public void onDestroy() { received.add( "destroy" ); }
		// orientation is recorded as its int value, so landscape appears as "configuration 2".
		@Override public void onConfigurationChanged( Configuration newConfig ) { received.add( "configuration " + newConfig.orientation ); }
	};

	@Before
	public void setUp()
	{
		extension.initialize();
		// The cast gives access to setActivity, the listener registration methods and controller,
		// which the plain FREContext type lacks.
		context = (AppupdateContext) extension.createContext( "" );
		context.setActivity( Robolectric.buildActivity( Activity.class ).setup().get() );
	}

	@After
	public void tearDown()
	{
		context.dispose();
		extension.dispose();
	}

	/**
	 * Every function is called with no arguments and its result is turned into a String; an
	 * unknown name makes get return null and the call throw.
	 */
	private String call( String name )
	{
		return context.getFunctions().get( name ).call( context, new FREObject[0] ).toString();
	}

	@Test
	public void answersSupportVersionAndImplementation()
	{
		// no Google Play services app on this device
		assertEquals( "false", call( "isSupported" ) );
		assertEquals( AppupdateContext.VERSION, call( "version" ) );
		assertEquals( "Android", call( "implementation" ) );
	}

	@Test
	public void forwardsWhatTheActivityReportsToItsListeners()
	{
		context.registerActivityStateListener( listener );
		// The listener is registered twice, yet the expected list below holds each event once, so
		// a duplicate registration does not double deliveries.
		context.registerActivityStateListener( listener );
		aaw.dispatchActivityResult( 7, Activity.RESULT_OK, new Intent( "done" ) );
		// values() yields the states in declaration order, which is the order start through
		// destroy expected below.
		for (ActivityState state : ActivityState.values())
		{
			aaw.dispatchActivityStateChanged( state );
		}
		Configuration landscape = new Configuration();
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		aaw.dispatchConfigurationChanged( landscape );
		// The -1 in "result 7 -1 done" is Activity.RESULT_OK.
		assertEquals( List.of( "result 7 -1 done", "start", "restart", "resume", "pause", "stop", "destroy", "configuration 2" ), received );

		context.unregisterActivityStateListener( listener );
		aaw.dispatchActivityStateChanged( ActivityState.RESUMED );
		// Still 8 entries: the RESUMED dispatch reached nobody, so one unregister removed the
		// listener despite the two registrations.
		assertEquals( 8, received.size() );
	}

	@Test
	public void disposeLeavesTheWrapperAndTheControllerBehind()
	{
		// controller() returns the same instance on each call.
		assertSame( context.controller(), context.controller() );
		context.registerActivityStateListener( listener );
		context.dispose();
		aaw.dispatchActivityResult( 1, Activity.RESULT_CANCELED, new Intent( "late" ) );
		aaw.dispatchActivityStateChanged( ActivityState.PAUSED );
		// Nothing reaches the listener after dispose, neither a late activity result nor a state
		// change.
		assertEquals( List.of(), received );
	}
}
