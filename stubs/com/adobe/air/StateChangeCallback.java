// Stand-in for the Adobe AIR runtime's Android activity API (com.adobe.air), which no registry serves.
package com.adobe.air;

import android.content.res.Configuration;

/**
 * Receives the lifecycle states and configuration changes of AIR's activity.
 */
public interface StateChangeCallback
{
	void onActivityStateChanged( AndroidActivityWrapper.ActivityState state );

	void onConfigurationChanged( Configuration newConfig );
}
