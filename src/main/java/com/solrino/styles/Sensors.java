/*
 * Lazily created single shared table that maps sensor names to fixed code strings, filled once
 * when the instance is built.
 */
package com.solrino.styles;

import java.util.Hashtable;

public class Sensors {

	private static Sensors INSTANCE = null;

	private Hashtable<String, String> vehicleSensors = new Hashtable<String, String>();

	private Sensors() {
		loadSensors();
	}// constructor Sensors

	// Creación de instancia
	private synchronized static void createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Sensors();
		}
	}// createInstance

	public static Sensors getInstance() {
		if (INSTANCE == null) {
			createInstance();
		}
		return INSTANCE;
	}// getInstance

	private void loadSensors() {
		vehicleSensors.put("rpm", "010C");
		vehicleSensors.put("Speed", "010D");
		vehicleSensors.put("Throttle Position", "0111");
	}// loadSensors

	/**
	 * Returns the live table itself, so additions by one caller are visible to every other user of
	 * the instance.
	 */
	public Hashtable<String, String> getVehicleSensors() {
		return this.vehicleSensors;
	}// getVehicleSensors

}
