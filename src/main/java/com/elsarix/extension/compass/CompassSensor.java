/*
 * Wraps the platform sensor manager so that one CompassSensorListener is fed by both the
 * accelerometer and the magnetometer. A non-null listener marks the registered state. register
 * creates the listener and attaches it to both sensors at the given rate. unregister detaches it
 * and clears it along with both sensor references.
 */
package com.elsarix.extension.compass;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.elsarix.extension.compass.listeners.CompassSensorListener;
import com.elsarix.extension.compass.utils.Logger;

public class CompassSensor 
{
		
	public static String TAG = "CompassSensor";
	
	
	/**
	 * Constructor
	 */
	public CompassSensor( FREContext c )
	{
		_context = c;
		// The context's activity is read here, so it must already be set when the wrapper is
		// built.
		_sensorManager = (SensorManager) _context.getActivity().getSystemService(Activity.SENSOR_SERVICE);
	}
	
	
	/**
	 * Both an accelerometer and a magnetometer are required
	 */
	public boolean isSupported( )
	{
		return (_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
			&& (_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
	}
	
	
	public boolean isRegistered( )
	{
		return _sensorListener != null;
	}
	
	
	public boolean register( int period )
	{
		Logger.d( TAG, String.format( "register( %d )", period ));
		// A second registration is refused, so a listener that is already attached is never
		// replaced and lost.
		if (isSupported() && (!isRegistered()))
		{
			_accelerometer			= _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			_magnetometer			= _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			if ((_accelerometer != null) && (_magnetometer != null))
			{
				_sensorListener = new CompassSensorListener();	
				// Both registrations share one listener, so it receives readings of both sensor
				// types.
				_sensorManager.registerListener( _sensorListener, _accelerometer, period );
				_sensorManager.registerListener( _sensorListener, _magnetometer, period );
				return true;
			}
		}
		return false;
	}

	
	public boolean unregister( )
	{
		if (isRegistered())
		{
			// Passing only the listener detaches it from both sensors in one call.
			_sensorManager.unregisterListener( _sensorListener );
			_sensorListener 		= null;
			_accelerometer			= null;
			_magnetometer			= null;
			return true;
		}
		return false;
	}

	
	
	////////////////////////////////////////////
	//
	//	VARIABLES
	//
	
	private FREContext					_context;
	
	private SensorManager 	            _sensorManager 						= null;
	private Sensor			            _accelerometer;
	private Sensor			            _magnetometer;
	
	private CompassSensorListener    	_sensorListener 					= null;
	
}
