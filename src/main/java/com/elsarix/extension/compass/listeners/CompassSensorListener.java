/*
 * Turns accelerometer and magnetic field readings into a compass heading and sends it to the
 * runtime as status events through CompassExtension.context. onSensorChanged keeps the latest
 * vector of each type. Once both vectors are present, it builds a rotation matrix, converts the
 * azimuth to degrees and sends it raw. It can then smooth all three orientation angles with
 * lowPass into the shared filtered array before sending the filtered heading. Both vectors are
 * cleared after each pair, so each new heading needs fresh readings from both sensors.
 */
package com.elsarix.extension.compass.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.elsarix.extension.compass.CompassExtension;
import com.elsarix.extension.compass.events.CompassEvent;

import java.util.Locale;

public class CompassSensorListener implements SensorEventListener
{

	private double	filteredHeading	= 0;
	private double	heading			= 0;
	/**
	 * Stays -1 after reset until onAccuracyChanged supplies a real value, and is passed with every
	 * heading event.
	 */
	private int	 	sensorAccuracy	= -1;

	private float[]			accelVector			= null;
	private float[]			magneticVector		= null;
	private boolean			filter				= true;
	private float			kFilteringFactor	= 0.15f;

	private float[] filtered = new float[]{ 0, 0, 0 };


	public CompassSensorListener()
	{
		reset();
	}


	public void reset()
	{
		filteredHeading = 0;
		heading = 0;
		sensorAccuracy = -1;

		filtered[0] = 0;
		filtered[1] = 0;
		filtered[2] = 0;

		accelVector = null;
		magneticVector = null;
	}



	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
		sensorAccuracy = accuracy;
		
		CompassExtension.context.dispatchStatusEventAsync(CompassEvent.ACCURACY_CHANGED, String.format(Locale.US, "%d", sensorAccuracy));
	}



	@Override
	public void onSensorChanged( SensorEvent event )
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			accelVector = event.values;

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			magneticVector = event.values;

		if (accelVector != null && magneticVector != null)
		{
			float R[] = new float[9];
			float I[] = new float[9];

			boolean success = SensorManager.getRotationMatrix(R, I, accelVector, magneticVector);
			if (success)
			{
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);

				heading = Math.toDegrees(orientation[0]);


				CompassExtension.context.dispatchStatusEventAsync(CompassEvent.RAW_HEADING_UPDATED,
																  CompassEvent.formatForEvent(heading, heading, sensorAccuracy ));
				
				
				if (filter)
				{
					orientation = lowPass(orientation, filtered);
				}
				
				filteredHeading = Math.toDegrees(orientation[0]);
				
				// Shifts the azimuth from the -180..180 range into 0..360, so -90 becomes 270. The
				// raw heading sent above is not shifted.
				if (filteredHeading < 0)
					filteredHeading = filteredHeading + 360;
			}

			magneticVector = null;
			accelVector = null;
		}

		// Runs for every sensor event, even when no new pair was completed, so the last filtered
		// heading is sent again.
		CompassExtension.context.dispatchStatusEventAsync(CompassEvent.HEADING_UPDATED,
														  CompassEvent.formatForEvent(filteredHeading, filteredHeading, sensorAccuracy ));
		
	}


	/**
	 * Low-pass filter over angles in radians, updating output in place.
	 * Differences larger than 1.5 PI are wrapped by a full turn first.
	 */
	protected float[] lowPass( float[] input, float[] output )
	{
		if (output == null)
		{
			return input;
		}

		for (int i = 0; i < input.length; i++)
		{
			// For example, output 3.0 and input -3.0 differ by 6.0, which is more than 4.71.
			// Output becomes -3.283, the difference shrinks to 0.283, and 0.15 of it moves output
			// to about -3.241.
			if (Math.abs( input[i] - output[i] ) > Math.PI * 1.5)
			{
				output[i] = (float) (output[i] + ((input[i] - output[i]) > 0 ? Math.PI * 2 : -Math.PI * 2));
			}

			float diff = input[i] - output[i];
			output[i] = output[i] + kFilteringFactor * diff;
		}

		return output;
	}

}
