/*
 * Shows the stored summary of one recorded route and offers four actions on it: upload, delete,
 * map and graphs. onCreate takes the list position passed in the "var_position" extra and steps a
 * cursor over every row of ds_fich_datos to reach that row. It copies the row's columns into the
 * String fields and text views, and keeps its id in id_fichero, which each button handler and
 * onResume then use as the route key. onResume runs after onCreate and again on each return to the
 * screen; it refreshes the uploaded marker from the actualizado column and enables upload only
 * while Wi-Fi reports a BSSID. A route whose sample count reads "0" has its figures replaced by
 * "Error data" and its map and upload buttons disabled.
 */
package com.solrino.styles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class SeeRoute extends Activity implements DialogInterface.OnClickListener {
	/**
	 * Each method that reads or deletes opens its own connection through getReadableDatabase or
	 * getWritableDatabase and closes it before returning.
	 */
	DataBase drivingStylesDB = new DataBase(this);
	/**
	 * Default shared preferences; they are read for the checkboxSound flag and the User name.
	 */
	SharedPreferences MyOptions;

	/**
	 * Row id of the shown route, kept as text. It stays "0" until onCreate reads the row, and it
	 * is then concatenated into later SQL and passed as the id_fichero extra to the upload, map
	 * and graph screens.
	 */
	private String id_fichero = "0";
	private String nombre_fich_datos = "0";
	private String fecha = "0";
	private String hora_ini = "0";
	private String hora_fin = "0";
	private String tiempo_total = "0";
	private String velocidad_media = "0";
	private String velocidad_max = "0";
	/**
	 * Compared with "0" in both onCreate and onResume to detect a route recorded without samples.
	 */
	private String num_muestras = "0";
	private String mileage = "0";
	private String num_samples_sec = "0";
	private String fuel_eco = "0";
	private String fuel_eco_map = "0";
	private String vehicle_id = "0";

	/**
	 * Read again on every upload click, so a user set in preferences meanwhile is picked up.
	 */
	private String usuario = "";

	/**
	 * Holds only the most recently created player; each click with sound on replaces it with a new
	 * one.
	 */
	MediaPlayer mp = null;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView; the framework rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.see_route);

		MyOptions = PreferenceManager.getDefaultSharedPreferences(this);

		Button buttonSendData = (Button) findViewById(R.id.buttonSendData);
		Button buttonDelData = (Button) findViewById(R.id.buttonDelData);
		Button buttonLookMaps_see_route = (Button) findViewById(R.id.buttonLookMaps_see_route);
		Button buttonGraf_see_route = (Button) findViewById(R.id.buttonGraf_see_route);

		TextView see_route_nombre = (TextView) findViewById(R.id.see_route_nombre);
		TextView see_route_hora_ini = (TextView) findViewById(R.id.see_route_hora_ini);
		TextView see_route_hora_fin = (TextView) findViewById(R.id.see_route_hora_fin);
		TextView see_route_fecha = (TextView) findViewById(R.id.see_route_fecha);
		TextView see_route_tiempo_total = (TextView) findViewById(R.id.see_route_tiempo_total);
		TextView see_route_vel_media = (TextView) findViewById(R.id.see_route_vel_media);
		TextView see_route_vel_max = (TextView) findViewById(R.id.see_route_vel_max);
		TextView see_route_mileage = (TextView) findViewById(R.id.see_route_mileage);
		TextView see_route_samples = (TextView) findViewById(R.id.see_route_samples);
		TextView see_route_samples_sec = (TextView) findViewById(R.id.see_route_samples_sec);

		buttonDelData.setEnabled(true);

		// The font is loaded from assets each time the screen is created and is applied only to
		// the route name.
		Typeface pirulen = Typeface.createFromAsset(getAssets(), "fonts/pirulen.ttf");
		see_route_nombre.setTypeface(pirulen);

		// Zero-based index of the route in the caller's list. It selects the row below by
		// stepping, so it depends on this query returning rows in the same order the list showed
		// them.
		int position = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// extras.get returns Object; the cast to Integer is unboxed into the int.
			position = (Integer) extras.get("var_position");
		}

		SQLiteDatabase db = drivingStylesDB.getReadableDatabase();

		// WHERE 1=1 keeps every row and there is no ORDER BY, so the row order is whatever SQLite
		// returns.
		Cursor cursorRutas = db
				.rawQuery(
						"SELECT id, fichero, actualizado,fecha, hora_ini, hora_fin,tiempo_total,velocidad_media,velocidad_max,num_muestras,samples_sec,mileage FROM ds_fich_datos WHERE 1=1 ",
						null);

		// The cursor starts before the first row and moves position + 1 times: position 0 lands on
		// the first row, and position 2 on the third.
		for (int i = 0; i <= position; i++) {
			cursorRutas.moveToNext();
		}

		// Column indexes follow the SELECT list: 0 id, 1 fichero, 2 actualizado, 3 fecha through 9
		// num_muestras, 10 samples_sec and 11 mileage.
		id_fichero = cursorRutas.getString(0);
		nombre_fich_datos = cursorRutas.getString(1);
		see_route_nombre.setText(nombre_fich_datos);

		// The actualizado value is read and discarded here; onResume queries it itself so that it
		// stays current.
		cursorRutas.getString(2);

		fecha = cursorRutas.getString(3);
		see_route_fecha.setText(fecha);

		hora_ini = cursorRutas.getString(4);
		see_route_hora_ini.setText(hora_ini);

		hora_fin = cursorRutas.getString(5);
		see_route_hora_fin.setText(hora_fin);

		tiempo_total = cursorRutas.getString(6);
		see_route_tiempo_total.setText(tiempo_total);

		velocidad_media = cursorRutas.getString(7);
		see_route_vel_media.setText(velocidad_media + " km/h");

		velocidad_max = cursorRutas.getString(8);
		see_route_vel_max.setText(velocidad_max + " km/h");

		num_muestras = cursorRutas.getString(9);
		see_route_samples.setText(num_muestras);

		num_samples_sec = cursorRutas.getString(10);
		see_route_samples_sec.setText(num_samples_sec);

		mileage = cursorRutas.getString(11);
		see_route_mileage.setText(mileage + " km");

		// Every value needed later has already been copied into fields, because the click handlers
		// run after this cursor and connection are closed.
		cursorRutas.close();
		db.close();

		// The check compares text, so only a stored value of exactly "0" counts as empty; the
		// name, date and start and end times are still shown.
		if (num_muestras.equals("0")) {
			buttonLookMaps_see_route.setEnabled(false);
			buttonSendData.setEnabled(false);
			see_route_tiempo_total.setText("Error data");
			see_route_vel_media.setText("Error data");
			see_route_vel_max.setText("Error data");
			see_route_mileage.setText("Error data");
			see_route_samples.setText("Error data");
			see_route_samples_sec.setText("Error data");
		}

		// Upload requires a configured user; only then is SendDataServer opened with the route id.
		buttonSendData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Sound is on by default when checkboxSound has never been saved.
				if (MyOptions.getBoolean("checkboxSound", true)) {

					mp = MediaPlayer.create(SeeRoute.this, R.raw.send_route);
					mp.start();
				} // Si esta configurado el sonido de la aplicacion

				usuario = MyOptions.getString("User", "No_user");

				// "No_user" is also the default passed to getString, so this branch covers both a
				// missing User key and that literal value.
				if (usuario.equals("No_user")) {
					Toast
							.makeText(
									getApplicationContext(),
									getString(R.string.dialogo_no_user_label),
									Toast.LENGTH_LONG).show();

				} else {

					Intent intent = new Intent(getBaseContext(),
							SendDataServer.class);
					intent.putExtra("id_fichero", id_fichero);
					startActivity(intent);
				}
			}
		});

		// The sound plays first, before the confirmation dialog appears; the actual deletion
		// happens only on Accept in BorrarRuta.
		buttonDelData.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if (MyOptions.getBoolean("checkboxSound", true)) {

					mp = MediaPlayer.create(SeeRoute.this, R.raw.delete_route);
					mp.start();
				} // Si esta configurado el sonido de la aplicacion

				BorrarRuta();

			}
		});

		// Opens the map screen for the route; this button stays disabled for routes without
		// samples.
		buttonLookMaps_see_route.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				if (MyOptions.getBoolean("checkboxSound", true)) {

					mp = MediaPlayer.create(SeeRoute.this, R.raw.map);
					mp.start();
				} // Si esta configurado el sonido de la aplicacion

				Intent intent = new Intent(getBaseContext(), map_routes.class);
				intent.putExtra("id_fichero", id_fichero);
				startActivity(intent);
			}
		});

		// Opens the graph screen; unlike map and upload, this button is never disabled here.
		buttonGraf_see_route.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if (MyOptions.getBoolean("checkboxSound", true)) {

					mp = MediaPlayer
							.create(SeeRoute.this, R.raw.see_graphs);
					mp.start();
				} // Si esta configurado el sonido de la aplicacion

				Intent intent = new Intent(getBaseContext(),
						TabMainPlot.class);
				intent.putExtra("id_fichero", id_fichero);
				startActivity(intent);

			}
		});
	}

	/**
	 * Shows a confirmation that cannot be dismissed without choosing. Accept removes the route's
	 * summary row from ds_fich_datos and its samples from ds_datos, both keyed by id_fichero, then
	 * closes this screen. Cancel only closes the dialog.
	 */
	protected void BorrarRuta() {
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(SeeRoute.this);
		dialogo1.setTitle(getResources().getString(
				R.string.delete_route_caption));
		dialogo1.setMessage(getResources().getString(R.string.delete_route_label));
		// With setCancelable(false) the back key does not dismiss the dialog, so one of the two
		// buttons must be pressed.
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton(R.string.Acept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {

						SQLiteDatabase dbw = drivingStylesDB
								.getWritableDatabase();
						// The summary row is keyed by its id column, while the sample rows are
						// keyed by their id_fich_datos column holding the same id.
						dbw.execSQL("DELETE FROM ds_fich_datos"
								+ " WHERE id = " + id_fichero);
						dbw.execSQL("DELETE FROM ds_datos"
								+ " WHERE id_fich_datos = " + id_fichero);
						dbw.close();

						// Returns to the previous screen, because the route shown here no longer
						// exists.
						finish();
					}
				});
		dialogo1.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
					}
				});
		dialogo1.show();
	}

	/**
	 * Adds nothing to the base teardown.
	 */
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs after onCreate and again on each return, for example after SendDataServer finishes, so
	 * the icons and the upload button reflect the current state.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		ImageView see_route_enviado = (ImageView) findViewById(R.id.see_route_enviado);

		SQLiteDatabase db = drivingStylesDB.getReadableDatabase();

		// The lookup uses ROWID with the id read in onCreate. SendDataServer sets actualizado to
		// "1" on success, so the icon switches after a successful upload.
		Cursor cursorRutas = db
				.rawQuery("SELECT actualizado FROM ds_fich_datos WHERE ROWID = "
						+ id_fichero, null);

		if (cursorRutas != null) {
			if (cursorRutas.moveToFirst()) {
				// Only the exact text "0" shows the not-sent icon; any other value shows the sent
				// one.
				if (cursorRutas.getString(0).equals("0")) {
					see_route_enviado.setImageResource(R.drawable.no_enviado);
				} else {
					see_route_enviado.setImageResource(R.drawable.si_enviado);
				}
			}
		}
		cursorRutas.close();
		db.close();
		
		ImageView see_route_wifi = (ImageView) findViewById(R.id.see_route_wifi);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();			

		Button buttonSendData = (Button) findViewById(R.id.buttonSendData);
		
		// getConnectionInfo reports a null BSSID when no access point is connected, so upload is
		// allowed only on Wi-Fi.
		if (wifiInfo.getBSSID() == null) {
			see_route_wifi.setImageResource(R.drawable.wifi_ico_grey);
			buttonSendData.setEnabled(false);
		} else {
			see_route_wifi.setImageResource(R.drawable.wifi_ico_green);
			buttonSendData.setEnabled(true);
		}		


		Button buttonLookMaps_see_route = (Button) findViewById(R.id.buttonLookMaps_see_route);

		TextView see_route_tiempo_total = (TextView) findViewById(R.id.see_route_tiempo_total);
		TextView see_route_vel_media = (TextView) findViewById(R.id.see_route_vel_media);
		TextView see_route_vel_max = (TextView) findViewById(R.id.see_route_vel_max);
		TextView see_route_samples = (TextView) findViewById(R.id.see_route_samples);

		// This runs after the Wi-Fi branch so that a route without samples stays non-uploadable
		// even when Wi-Fi would have enabled the button.
		if (num_muestras.equals("0")) {
			buttonLookMaps_see_route.setEnabled(false);
			buttonSendData.setEnabled(false);
			see_route_tiempo_total.setText("Error data");
			see_route_vel_media.setText("Error data");
			see_route_vel_max.setText("Error data");
			see_route_samples.setText("Error data");
		}

	}

	// Con esto conseguimos el menú del boton
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates menu2 into the options menu; returning true makes the menu show.
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu2, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Comprobamos las opciones del menu

		switch (item.getItemId()) {
		// Opens the route list on top of this screen without finishing this one.
		case R.id.menu_rutas:
			// lanzamos nueva activity
			Intent intent = new Intent(getBaseContext(), LookRoutes.class);
			startActivity(intent);
			return true;

		// Opens the app preferences; changes to the sound flag or user name apply on the next
		// click here.
		case R.id.menu_config:

			Intent intent1 = new Intent(getBaseContext(), PreferencesApp.class);
			startActivity(intent1);
			return true;

		// Unknown items go to the framework default handling.
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Present to satisfy DialogInterface.OnClickListener; the delete dialog uses its own anonymous
	 * listeners instead.
	 */
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
