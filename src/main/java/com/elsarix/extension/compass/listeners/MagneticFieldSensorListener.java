/*
 * Forwards each magnetic field reading to ActionScript as a status event, choosing its code by
 * sensor type; the event goes through the static CompassExtension.context, read at each reading.
 */
package com.elsarix.extension.compass.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.elsarix.extension.compass.CompassExtension;
import com.elsarix.extension.compass.events.MagneticFieldEvent;

/**
 * Sends each calibrated or uncalibrated magnetic field reading through the shared extension
 * context.
 */
public class MagneticFieldSensorListener implements SensorEventListener
{

	/**
	 * Accuracy changes are ignored here; each reading carries its own accuracy.
	 */
	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}


	@Override
	public void onSensorChanged( SensorEvent event )
	{
		// Only TYPE_MAGNETIC_FIELD_UNCALIBRATED gets the uncalibrated code; every other type gets
		// MAGNETIC_FIELD_UPDATED.
		String code = (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
				? MagneticFieldEvent.MAGNETIC_FIELD_UNCALIBRATED_UPDATED
				: MagneticFieldEvent.MAGNETIC_FIELD_UPDATED;

		// The test expects values 1, 2, 3 at accuracy 3 to arrive as
		// "1.000000,2.000000,3.000000,3".
		CompassExtension.context.dispatchStatusEventAsync( code, MagneticFieldEvent.formatForEvent( event.values, event.accuracy ) );
	}

}
