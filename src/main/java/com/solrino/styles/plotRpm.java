package com.solrino.styles;

/**
 * Plots the stored rpm samples of one recorded file, with the pan and zoom of plotSpeed.
 */
public class plotRpm extends plotSpeed {

	public plotRpm() {
		rangeLabel = "RPM";
		// Both queries take the recorded file's id as their one parameter.
		maxSelect = "SELECT MAX(rpm) FROM ds_datos WHERE id_fich_datos = ?";
		samplesSelect = "SELECT rpm FROM ds_datos WHERE id_fich_datos = ?";
	}
}
