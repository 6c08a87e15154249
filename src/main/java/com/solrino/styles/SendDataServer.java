/*
 * Uploads one stored route to a web server. onCreate reads the row id from the "id_fichero" extra
 * and writes the route's summary row, plus every sample row from ds_datos, as an XML file in
 * internal storage. It then starts a background thread that posts the user, password and file as a
 * multipart request. A reply containing "OK:" marks the route uploaded by setting actualizado to
 * "1". Once a request is under way, every outcome dismisses the progress dialog and finishes the
 * activity, and onDestroy then shows respuestaCliente as a toast.
 */
package com.solrino.styles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SendDataServer extends Activity {

	// Cargamos los ajustes
	SharedPreferences MyOptions;

	/**
	 * Used on the UI thread to build the file, and again from the upload thread for the success
	 * update.
	 */
	public DataBase drivingStylesDB = new DataBase(this);

	final SendDataServer sendDataServerClass = this;
	/**
	 * Started once at the end of onCreate.
	 */
	private Thread sendDataServerThread;

	private String usuario = "";
	private String UserPassword = "";
	private String id_fich_datos = "";
	private String nombre_fich_datos = "";
	/**
	 * Default text that onDestroy shows when no server body has replaced it, for example after a
	 * timeout.
	 */
	private String respuestaCliente = "No response from server www.routeupload.example";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_data);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Row id passed by SeeRoute as text; it is concatenated into the ROWID queries below.
			id_fich_datos = (String) extras.get("id_fichero");
		}

		// The name is fixed, so each upload overwrites the file from the previous one.
		String FILENAME = "ds_datos.xml";
		File datafile = new File(getFilesDir(), FILENAME);
		// Same path as datafile, held as a final string so the upload thread can use it.
		final String directorio = getFilesDir().toString() + "/" + FILENAME;

		// Obtengo el nombre del fichero de la tabla ds_fich_datos
		SQLiteDatabase db = drivingStylesDB.getReadableDatabase();

		// This first lookup only fetches the route name for the progress dialog title.
		Cursor cursorRutas = db
				.rawQuery(
						"SELECT fichero FROM ds_fich_datos WHERE ROWID = "
								+ id_fich_datos, null);

		if (cursorRutas != null) {
			if (cursorRutas.moveToFirst()) {
				nombre_fich_datos = cursorRutas.getString(0);
			}
		}
		cursorRutas.close();

		// Indeterminate and not cancelable (true, false); it stays up until the thread or the
		// error path dismisses it.
		final ProgressDialog pd = ProgressDialog.show(SendDataServer.this,
				"www.routeupload.example", getString(R.string.sending_route)
						+ " " + nombre_fich_datos, true, false);

		MyOptions = PreferenceManager.getDefaultSharedPreferences(this);
		usuario = MyOptions.getString("User", "No_user");
		// The password falls back to "No_user" as well when it was never set.
		UserPassword = MyOptions.getString("UserPassword", "No_user");

		// Obtenemos los datos de la ruta que se enviará al servidor
		// para ello escribo un fichero xml en memoria interna
		try {
			FileWriter datawriter = new FileWriter(datafile);
			BufferedWriter fout = new BufferedWriter(datawriter);

			// A second query on the still-open connection reads the full summary row in the column
			// order used by the XML writes below.
			cursorRutas = db
					.rawQuery(
							"SELECT id, fichero, fecha, hora_ini, hora_fin,tiempo_total,velocidad_media,velocidad_max,num_muestras,fuel_economy,fuel_economy_map,vehicle_id,samples_sec,mileage FROM ds_fich_datos WHERE ROWID = "
									+ id_fich_datos, null);

			cursorRutas.moveToFirst();

			// id_fich_datos is replaced by the row's id column; the ds_datos filter and the
			// success UPDATE use this value.
			id_fich_datos = cursorRutas.getString(0);
			nombre_fich_datos = cursorRutas.getString(1);

			// The XML is built by plain concatenation. Only the user name and the file name pass
			// through htmlEncode (for example A&B becomes A&amp;B); the other values are written
			// exactly as read.
			fout.write("<?xml version='1.0' encoding='UTF-8'?>");
			fout.write("<DRIVINGSTYLES>");
			fout.write("<USUARIO>");
			fout.write("<NOMBRE>" + TextUtils.htmlEncode(usuario) + "</NOMBRE>");
			fout.write("<NOMBREFICH>" + TextUtils.htmlEncode(nombre_fich_datos) + "</NOMBREFICH>");
			fout.write("<FECHA>" + cursorRutas.getString(2) + "</FECHA>");
			fout.write("<HORAINI>" + cursorRutas.getString(3) + "</HORAINI>");
			fout.write("<HORAFIN>" + cursorRutas.getString(4) + "</HORAFIN>");
			fout.write("<TIEMPOTOTAL>" + cursorRutas.getString(5)
					+ "</TIEMPOTOTAL>");
			fout.write("<VELOCIDADMEDIA>" + cursorRutas.getString(6)
					+ "</VELOCIDADMEDIA>");
			fout.write("<VELOCIDADMAX>" + cursorRutas.getString(7)
					+ "</VELOCIDADMAX>");
			fout.write("<MUESTRAS>" + cursorRutas.getString(8) + "</MUESTRAS>");
			fout.write("<FUELECO>" + cursorRutas.getString(9) + "</FUELECO>");
			fout
					.write("<FUELECOMAP>" + cursorRutas.getString(10)
							+ "</FUELECOMAP>");
			fout.write("<VEHICLEID>" + cursorRutas.getString(11)
					+ "</VEHICLEID>");
			fout.write("<SAMPLESSEC>" + cursorRutas.getString(12)
					+ "</SAMPLESSEC>");
			fout.write("<MILEAGE>" + cursorRutas.getString(13) + "</MILEAGE>");
			fout.write("</USUARIO>");
			cursorRutas.close();

			// The order of these column names fixes the getString indexes 0 to 12 in the loop
			// below.
			String[] campos_tabla_ds_datos = new String[] { "id_num", "tiempo",
					"millis", "rpm", "speed", "throttle", "accel_car",
					"accel_mobil_x", "accel_mobil_y", "accel_mobil_z",
					"velGPS", "Lat", "Lng" };

			// The id is quoted as a string literal in the filter, and no ordering is requested.
			Cursor cursor_ds_datos = db.query("ds_datos",
					campos_tabla_ds_datos, "id_fich_datos" + "=\""
							+ id_fich_datos + "\"", null, null, null, null);

			// When the route has no samples, moveToFirst is false and the file holds only the
			// summary block.
			if (cursor_ds_datos.moveToFirst()) {
				do {

					// Each sample becomes one empty DATO element, with every column written as a
					// single-quoted attribute.
					fout.write("<DATO id_num='" + cursor_ds_datos.getString(0)
							+ "'");
					fout.write(" tiempo='" + cursor_ds_datos.getString(1) + "'");
					fout.write(" millis='" + cursor_ds_datos.getString(2) + "'");
					fout.write(" rpm='" + cursor_ds_datos.getString(3) + "'");
					fout.write(" speed='" + cursor_ds_datos.getString(4) + "'");
					fout.write(" throttle='" + cursor_ds_datos.getString(5)
							+ "'");
					fout.write(" accelCar='" + cursor_ds_datos.getString(6)
							+ "'");
					fout.write(" accelMobilX='" + cursor_ds_datos.getString(7)
							+ "'");
					fout.write(" accelMobilY='" + cursor_ds_datos.getString(8)
							+ "'");
					fout.write(" accelMobilZ='" + cursor_ds_datos.getString(9)
							+ "'");
					fout.write(" velGPS='" + cursor_ds_datos.getString(10)
							+ "'");
					fout.write(" lat='" + cursor_ds_datos.getString(11) + "'");
					fout.write(" lng='" + cursor_ds_datos.getString(12) + "'");
					fout.write("></DATO>");
				} while (cursor_ds_datos.moveToNext());
			}
			cursor_ds_datos.close();

			// The connection closes before the root element is closed; the rest of the writing
			// touches only the file.
			db.close();

			fout.write("</DRIVINGSTYLES>");

			// Closing the BufferedWriter flushes the remaining buffered text to disk.
			fout.close();
		} catch (IOException e) {
			// On a write failure the screen is torn down before any thread is created, so nothing
			// is posted.
			Toast.makeText(this, "IOException generando el fichero",
					Toast.LENGTH_LONG).show();
			// A file not written whole is not sent.
			pd.dismiss();
			finish();
			return;
		}

		// The network request runs off the UI thread; every exit path dismisses the dialog and
		// finishes the activity.
		sendDataServerThread = new Thread() {
			public void run() {
				try {
					/* Parámetros de Conexión */
					HttpParams httpparametros = new BasicHttpParams();

					// Connect timeout of 8000 ms and socket read timeout of 8200 ms.
					HttpConnectionParams.setConnectionTimeout(httpparametros,
							1000 * 8); 
					HttpConnectionParams.setSoTimeout(httpparametros,
							1000 * 8 + 200); 

					HttpClient httpclient = new DefaultHttpClient(httpparametros);
					HttpPost httppost = new HttpPost(
							"https://www.routeupload.example/app/herramientas/getFileAndroidAct.php");

					MultipartEntity multipartContent = new MultipartEntity();
					File file = new File(directorio);

					multipartContent.addPart("user", new StringBody(usuario));
					multipartContent.addPart("password", new StringBody(
							UserPassword));
					// FileBody streams the file written above at send time.
					multipartContent.addPart("file", new FileBody(file));

					httppost.setEntity(multipartContent);

					HttpResponse respuesta = httpclient.execute(httppost);

					HttpEntity resEntityGet = respuesta.getEntity();

					if (resEntityGet != null) {

						// The whole response body replaces the default message, so onDestroy shows
						// whatever the server returned.
						respuestaCliente = EntityUtils.toString(resEntityGet);

						// Success is a substring test, so "OK:" anywhere in the body counts.
						if (respuestaCliente.contains("OK:")) {

							SQLiteDatabase dbw = drivingStylesDB
									.getWritableDatabase();
							// Keyed by the id column read from the row; SeeRoute's onResume reads
							// this flag to pick its icon.
							dbw.execSQL("UPDATE ds_fich_datos"
									+ " SET actualizado =\"1\""
									+ " WHERE id = " + id_fich_datos);
							dbw.close();
						}// Si la respuesta del servidor es OK

						pd.dismiss();
						SendDataServer.this.finish();

					} else {
						pd.dismiss();
						// A response without an entity restores the default no-response text.
						respuestaCliente = "No response from server www.routeupload.example";
						SendDataServer.this.finish();
					}

				} catch (ClientProtocolException e) {

					// ClientProtocolException is caught before IOException because it is a
					// subclass. In both cases respuestaCliente keeps its default unless the body
					// had already been read.
					pd.dismiss();
					SendDataServer.this.finish();
				} catch (IOException e) {

					pd.dismiss();
					SendDataServer.this.finish();
				}
			}
		};
		sendDataServerThread.start();
	}// onCreate

	protected void onDestroy() {
		super.onDestroy();
		// Uses the application context because the activity is being destroyed when the toast is
		// shown.
		Toast.makeText(getApplicationContext(), respuestaCliente,
				Toast.LENGTH_LONG).show();
	}
}
