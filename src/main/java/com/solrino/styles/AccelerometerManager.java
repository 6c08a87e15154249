package com.solrino.styles;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Feeds the phone accelerometer to one AccelerometerListener. The sensor service is taken from
 * DataLiveService.ACTIVIDAD, the start screen that started the service.
 */
public class AccelerometerManager {

	/**
	 * Set on every start, so the latest call decides which service the stop unregisters from.
	 */
	private static SensorManager sensorManager;
	private static AccelerometerListener listener;
	private static boolean running = false;

	private static SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
		}
	};

	public static boolean isListening() {
		return running;
	}

	public static void stopListening() {
		running = false;
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/** Does nothing on a phone without an accelerometer. */
	public static void startListening(AccelerometerListener accelerometerListener) {
		// Needs DataLiveService.ACTIVIDAD set before the first start.
		sensorManager = (SensorManager) DataLiveService.ACTIVIDAD.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			listener = accelerometerListener;
			// Stays false when the platform refuses the registration.
			running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}
}
