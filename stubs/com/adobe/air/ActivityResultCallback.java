// Stand-in for the Adobe AIR runtime's Android activity API (com.adobe.air), which no registry serves.
package com.adobe.air;

import android.content.Intent;

/**
 * Receives the results of activities started for a result from AIR's activity.
 */
public interface ActivityResultCallback
{
	void onActivityResult( int requestCode, int resultCode, Intent data );
}
