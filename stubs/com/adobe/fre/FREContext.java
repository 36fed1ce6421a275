// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A native extension context. The host hands it its Activity with setActivity and sees the status
 * events it dispatches through setStatusEventListener.
 */
public abstract class FREContext
{
	private Activity						_activity;
	private BiConsumer<String, String>		_statusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return _activity;
	}

	public void dispatchStatusEventAsync( String code, String level )
	{
		if (code == null || level == null)
			throw new IllegalArgumentException( "code and level must not be null" );
		// Calls the listener at once on this thread, unlike AIR, which dispatches the event
		// asynchronously.
		if (_statusEventListener != null)
			_statusEventListener.accept( code, level );
	}

	/** Host side: the Activity AIR runs in */
	public void setActivity( Activity activity )
	{
		_activity = activity;
	}

	/** Host side: receives each status event as (code, level) */
	public void setStatusEventListener( BiConsumer<String, String> listener )
	{
		_statusEventListener = listener;
	}
}
