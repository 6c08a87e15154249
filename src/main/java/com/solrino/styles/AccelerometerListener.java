package com.solrino.styles;

/**
 * The listener that listen to events from the accelerometer listener
 */
public interface AccelerometerListener 
{       
		//Aqui se estartan recibiendo los datos del acelerometro
		public void onAccelerationChanged(float x, float y, float z);
}
