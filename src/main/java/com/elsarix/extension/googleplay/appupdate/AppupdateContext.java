/*
 * Native extension context for app updates. It exposes three base functions to the runtime and
 * passes Android activity results, lifecycle states and configuration changes from
 * AndroidActivityWrapper on to registered ActivityStateListener objects. The constructor
 * subscribes this context to the wrapper, and dispose unsubscribes it, drops the listeners and
 * disposes the controller. controller() creates the AppupdateController lazily and registers it as
 * a listener at that point, so it receives callbacks only after the first controller() call. When
 * startActivityForResult cannot launch, it reports the failure to listeners as a cancelled result.
 */
package com.elsarix.extension.googleplay.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.googleplay.appupdate.controller.AppupdateController;
import com.elsarix.extension.googleplay.appupdate.functions.ImplementationFunction;
import com.elsarix.extension.googleplay.appupdate.functions.IsSupportedFunction;
import com.elsarix.extension.googleplay.appupdate.functions.VersionFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppupdateContext
	extends FREContext
        implements IActivityResultExtensionContext, ActivityResultCallback, StateChangeCallback
{
	public static final String TAG = "AppupdateContext";

	public static String				IMPLEMENTATION 				= "Android";

	public static String				VERSION 					= "1.0";
	
	
	/**
	 * Listeners are called in the order they registered, and registerActivityStateListener refuses
	 * duplicates.
	 */
	private ArrayList<ActivityStateListener>    _listeners;
	private AndroidActivityWrapper              _aaw;

    private AppupdateController                 _controller             = null;

    
	
	public AppupdateContext()
	{
		super();

        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener(this);
        _aaw.addActivityStateChangeListner(this);
		_listeners = new ArrayList<ActivityStateListener>();
	}
	
	
	@Override
	public void dispose()
	{
		if (_listeners != null)
		{
			_listeners.clear();
            _listeners = null;
		}
		
		if (_aaw != null)
		{
			_aaw.removeActivityResultListener(this);
            _aaw.removeActivityStateChangeListner(this);
            _aaw = null;
		}

		// The controller is disposed last, after this context has already stopped receiving
		// wrapper callbacks.
		if( _controller != null )
		{
            _controller.dispose();
            _controller = null;
		}
	}

	
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Only these three names can be called from the runtime.
		Map<String,FREFunction> functions = new HashMap<>();

		// Base
		functions.put( "isSupported",						new IsSupportedFunction() );
        functions.put( "version",							new VersionFunction() );
        functions.put( "implementation",					new ImplementationFunction() );

		return functions;
	}

    public AppupdateController controller()
    {
        // The first call builds the controller with this context and registers it as a listener.
        // Later calls return the same instance until dispose sets it back to null.
        if( _controller == null )
        {
            _controller = new AppupdateController( this );
            registerActivityStateListener( _controller );
        }
        return _controller;
    }


	
	/**
	 *	Forward onActivityResult to any listeners 
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (ActivityStateListener listener : _listeners)
		{
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * AndroidActivityWrapper service lifecycle callback, forwarded to any listeners.
	 * 
	 * @param state
	 */
	@Override
	public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
	{
		for (ActivityStateListener listener : _listeners)
		{
			// Each listener receives the one callback that matches the state. Any state not listed
			// here matches no case, and no call is made.
			switch (state)
			{
				case DESTROYED:
					listener.onDestroy();
					break;
					
				case PAUSED:
					listener.onPause();
					break;
					
				case RESTARTED:
					listener.onRestart();
					break;
					
				case RESUMED:
					listener.onResume();
					break;
				
				case STARTED:
					listener.onStart();
					break;
					
				case STOPPED:
					listener.onStop();
					break;
			}
		}
	}


	/**
	 * AndroidActivityWrapper service configuration change callback.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		for (ActivityStateListener listener : _listeners)
		{
			listener.onConfigurationChanged( newConfig );
		}
	}



	@Override
	public void dispatchEvent( String name, String value )
	{
		try
		{
			// Any exception from the runtime dispatch is swallowed, so a failed event never
			// reaches the caller.
			dispatchStatusEventAsync( name, value );
		}
		catch (Exception e) {}
	}
	
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		try
		{
			// Launches from the activity returned by FREContext.getActivity(). The result later
			// arrives through onActivityResult with the same requestCode.
			getActivity().startActivityForResult(intent, requestCode);
		} 
		catch (Exception e)
		{
            e.printStackTrace();
			// Failures such as a missing activity reach the listeners as a cancelled result.
			onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		}
	}
	

	@Override
	public void registerActivityStateListener(ActivityStateListener listener)
	{
		try
		{
			// The contains check keeps each listener in the list at most once, so each one gets a
			// given callback only once. Failures are printed and not rethrown.
			if ( ! _listeners.contains(listener) )
				_listeners.add(listener);
		} 
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}

	
	@Override
	public void unregisterActivityStateListener(ActivityStateListener listener)
	{
		try
		{
			// Removing a listener that was never registered does nothing. Exceptions are printed
			// and not passed to the caller.
			if ( _listeners.contains(listener) )
				_listeners.remove(listener);
		} 
		catch (Exception e)
		{
            e.printStackTrace();
		}
	}
	
	
}
