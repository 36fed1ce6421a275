/*
 * Wraps the platform sensor manager so that a MagneticFieldSensorListener is fed by either the
 * calibrated or the uncalibrated magnetic field sensor. A non-null listener marks the registered
 * state. register picks the sensor kind from its flag, and on the calibrated path it reports
 * availability to the script side through status events. unregister detaches the listener.
 */
package com.elsarix.extension.compass;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.adobe.fre.FREContext;
import com.elsarix.extension.compass.events.MagneticFieldEvent;
import com.elsarix.extension.compass.listeners.MagneticFieldSensorListener;
import com.elsarix.extension.compass.utils.Logger;

public class MagneticFieldSensor 
{
		
	public static String TAG = "MagneticFieldSensor";
	
	
	/**
	 * Constructor
	 */
	public MagneticFieldSensor( FREContext c )
	{
		_context = c;
		_sensorManager = (SensorManager) _context.getActivity().getSystemService(Activity.SENSOR_SERVICE);
	}
	
	
	public boolean isCalibratedDataAvailable( )
	{
		return _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}


	public boolean isUncalibratedDataAvailable( )
	{
		return _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) != null;
	}
	
	
	public boolean isRegistered( )
	{
		return _sensorListener != null;
	}
	
	
	/**
	 * Unlike the compass wrapper, a call while already registered is not refused: the existing
	 * listener is reused and also attached to the chosen sensor.
	 */
	public boolean register( int period, boolean calibrated )
	{
		Logger.d( TAG, String.format( "register( %d, %b )", period, calibrated ));

		// For example, calibrated=false on a device with no uncalibrated sensor skips both
		// branches, and the listener created below is cleared again before false is returned.
		boolean wasRegistered = isRegistered();
		if (_sensorListener == null)
		{
			_sensorListener 		= new MagneticFieldSensorListener();
		}

		// Calibrated
		if (calibrated && isCalibratedDataAvailable( ))
		{

			// device supports calibrated data
			Sensor magneticField	= _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticField != null)
			{				
				_sensorManager.registerListener( _sensorListener, magneticField, period );
				// The AVAILABLE event is sent only on the calibrated path; a successful
				// uncalibrated registration dispatches nothing.
				_context.dispatchStatusEventAsync( MagneticFieldEvent.MAGNETIC_FIELD_AVAILABLE, "" );
				return true;				
			}
			else
			{
				_context.dispatchStatusEventAsync( MagneticFieldEvent.MAGNETIC_FIELD_UNAVAILABLE, "" );
			}
		}
		
		// Uncalibrated
		else if (!calibrated && isUncalibratedDataAvailable( ))
		{
			// device supports uncalibrated data
			Sensor magneticField	= _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
			if (magneticField != null)
			{				
				_sensorManager.registerListener( _sensorListener, magneticField, period );
				return true;				
			}
		}
		
		// Reached when the requested kind is unavailable; a listener created by this call is
		// dropped, so isRegistered stays false unless an earlier register succeeded.
		if (!wasRegistered)
		{
			_sensorListener 		= null;
		}
		return false;
	}

	
	public boolean unregister( )
	{
		if (isRegistered())
		{
			_sensorManager.unregisterListener( _sensorListener );
			_sensorListener 		= null;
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
	
	private MagneticFieldSensorListener _sensorListener 					= null;
	
}
