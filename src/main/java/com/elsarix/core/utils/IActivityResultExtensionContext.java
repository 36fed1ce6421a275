package com.elsarix.core.utils;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;

/**
 * An extension context that starts activities for a result and forwards the activity's callbacks
 * to its registered listeners.
 */
public interface IActivityResultExtensionContext extends IExtensionContext
{
	/**
	 * The requestCode comes back in ActivityStateListener.onActivityResult.
	 */
	void startActivityForResult( Intent intent, int requestCode );

	void registerActivityStateListener( ActivityStateListener listener );

	/**
	 * A listener that is not unregistered can keep receiving callbacks.
	 */
	void unregisterActivityStateListener( ActivityStateListener listener );
}
