// Stand-in for the Adobe AIR runtime's Android activity API (com.adobe.air), which no registry serves.
package com.adobe.air;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * AIR's activity as the extensions see it: it keeps the listeners it is given and hands them what
 * the activity reports. The host side (the example and the tests) reports through the dispatch
 * methods, as AIR's activity would.
 */
public class AndroidActivityWrapper
{
	public enum ActivityState
	{
		STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
	}

	private static final AndroidActivityWrapper	_instance			= new AndroidActivityWrapper();

	private final List<ActivityResultCallback>	_resultListeners	= new ArrayList<ActivityResultCallback>();
	private final List<StateChangeCallback>		_stateListeners		= new ArrayList<StateChangeCallback>();

	public static AndroidActivityWrapper GetAndroidActivityWrapper()
	{
		return _instance;
	}

	public void addActivityResultListener( ActivityResultCallback listener )
	{
		if (!_resultListeners.contains( listener ))
			_resultListeners.add( listener );
	}

	public void removeActivityResultListener( ActivityResultCallback listener )
	{
		_resultListeners.remove( listener );
	}

	public void addActivityStateChangeListner( StateChangeCallback listener )
	{
		if (!_stateListeners.contains( listener ))
			_stateListeners.add( listener );
	}

	public void removeActivityStateChangeListner( StateChangeCallback listener )
	{
		_stateListeners.remove( listener );
	}

	/** Host side: the activity received a result */
	public void dispatchActivityResult( int requestCode, int resultCode, Intent data )
	{
		for (ActivityResultCallback listener : new ArrayList<ActivityResultCallback>( _resultListeners ))
			listener.onActivityResult( requestCode, resultCode, data );
	}

	/** Host side: the activity changed state */
	public void dispatchActivityStateChanged( ActivityState state )
	{
		for (StateChangeCallback listener : new ArrayList<StateChangeCallback>( _stateListeners ))
			listener.onActivityStateChanged( state );
	}

	/** Host side: the activity's configuration changed */
	public void dispatchConfigurationChanged( Configuration newConfig )
	{
		for (StateChangeCallback listener : new ArrayList<StateChangeCallback>( _stateListeners ))
			listener.onConfigurationChanged( newConfig );
	}
}
