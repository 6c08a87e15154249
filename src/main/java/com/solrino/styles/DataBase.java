/*
 * Creates and versions the SQLite database for recorded drives, with two tables: ds_fich_datos
 * holds one row per recorded file with its summary statistics, and ds_datos holds one row per
 * sample with time, GPS speed, accelerometer axes, engine readings and position. Its id_fich_datos
 * column is a plain NUMERIC with no foreign-key constraint.
 */
package com.solrino.styles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper{
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops both tables and
	 * discards every stored row.
	 */
	private static final int DATABASE_VERSION = 19;
	private static final String DATABASE_NAME = "drivingStylesDB";
		
	public DataBase(Context ctx) {
		 super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String ds_fich_datos = "id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, fichero TEXT, actualizado NUMERIC, fecha TEXT, hora_ini TEXT, hora_fin TEXT, tiempo_total TEXT, velocidad_media TEXT, velocidad_max TEXT, mileage TEXT, num_muestras NUMERIC,samples_sec NUMERIC, fuel_economy TEXT, fuel_economy_map TEXT, vehicle_id TEXT";
		db.execSQL("CREATE TABLE ds_fich_datos (" + ds_fich_datos +");");	

		String ds_datos = "id INTEGER PRIMARY KEY AUTOINCREMENT, id_num NUMERIC, id_fich_datos NUMERIC,tiempo TEXT,millis NUMERIC,velGPS NUMERIC, accel_mobil_x NUMERIC,accel_mobil_y NUMERIC,accel_mobil_z NUMERIC, accel_car NUMERIC, rpm NUMERIC, speed NUMERIC, throttle NUMERIC, Lat NUMERIC, Lng NUMERIC";
		db.execSQL("CREATE TABLE ds_datos (" + ds_datos +");");	


		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS ds_fich_datos");
		db.execSQL("DROP TABLE IF EXISTS ds_datos");

		// Recreating through onCreate keeps the upgraded schema identical to a fresh install.
		onCreate(db);
					

	}

}
