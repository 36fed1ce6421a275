package com.elsarix.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Receives the results and lifecycle callbacks of the application's activity; each callback does
 * nothing until a subclass overrides it.
 */
public abstract class ActivityStateListener
{
	/**
	 * requestCode is the one given to startActivityForResult, so a listener can tell its own
	 * results apart.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data ) { }

	public void onStart() { }

	public void onRestart() { }

	public void onResume() { }

	public void onPause() { }

	public void onStop() { }

	public void onDestroy() { }

	public void onConfigurationChanged( Configuration newConfig ) { }
}
