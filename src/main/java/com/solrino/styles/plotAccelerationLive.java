package com.solrino.styles;

/**
 * Live chart of the car's acceleration (shareData's accel_car), as plotSpeedLive does for speed.
 */
public class plotAccelerationLive extends plotSpeedLive {

	public plotAccelerationLive() {
		rangeLabel = "m/s2";
		// A fixed range of -6 to 6 m/s2 covers both braking and accelerating.
		rangeMin = -6;
		rangeMax = 6;
	}

	@Override
	protected String reading() {
		return shareData.getInstance().getAccelCar();
	}
}
