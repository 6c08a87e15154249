package com.solrino.styles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows the stats of one recorded route, looked up by the "var_id_fich_datos" extra, and lets the
 * user rename and keep it or delete it together with its samples.
 */
public class SaveRoute extends Activity implements android.content.DialogInterface.OnClickListener {
	SharedPreferences MyOptions;
    /**
     * Built with the activity as context before onCreate runs; each handler below opens and closes
     * its own database from this helper.
     */
    DataBase drivingStylesDB = new DataBase(this);
	
    String id_fich_datos = "";
    /**
     * Every stat starts as "0" so the save handler writes "0" for any value the queries never
     * filled in.
     */
    private String	fecha = "0";
    private String	hora_ini = "0";
    private String 	hora_fin = "0";
    private String	tiempo_total = "0";
    private String 	velocidad_media = "0";
    private String 	velocidad_max = "0";
    private String 	num_muestras = "0";
    private String 	num_muestras_sec = "0";	
    private String 	mileage = "0";
    MediaPlayer mp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_route);
        
        MyOptions = PreferenceManager.getDefaultSharedPreferences(this);
        
        Button button_save_route = (Button)findViewById(R.id.button_save_route);
        Button button_del_route = (Button)findViewById(R.id.button_del_route);
        final EditText text_name_route = (EditText)findViewById(R.id.text_name_route);
        TextView save_route_hora_ini = (TextView)findViewById(R.id.save_route_hora_ini);
        TextView save_route_hora_fin = (TextView)findViewById(R.id.save_route_hora_fin);
        TextView save_route_fecha = (TextView)findViewById(R.id.save_route_fecha);
        TextView save_route_tiempo_total = (TextView)findViewById(R.id.save_route_tiempo_total);
        TextView save_route_vel_media = (TextView)findViewById(R.id.save_route_vel_media);
        TextView save_route_vel_max = (TextView)findViewById(R.id.save_route_vel_max);
        TextView save_route_mileage = (TextView)findViewById(R.id.save_route_mileage);
        TextView save_route_samples = (TextView)findViewById(R.id.save_route_samples);
        TextView save_route_samples_sec = (TextView)findViewById(R.id.save_route_samples_sec);
        
        button_save_route.setEnabled(true);
        button_del_route.setEnabled(true);
       
        //Cargamos la fuente
        Typeface pirulen = Typeface.createFromAsset(getAssets(), "fonts/pirulen.ttf");
        text_name_route.setTypeface(pirulen);
        
		//Obtenemos parametros de la otra ventana
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id_fich_datos = extras.get("var_id_fich_datos").toString();
		}
		else
		{
			// Without extras the screen falls back to route id "1".
			id_fich_datos = "1";
		}
		
		//Obtenemos data de la bd
        SQLiteDatabase db = drivingStylesDB.getReadableDatabase();
        Cursor cursorAVG = db
        		.rawQuery("SELECT MAX(id_num),AVG(speed),MAX(speed) FROM ds_datos WHERE id_fich_datos=?", new String[] { id_fich_datos });
				
        // With no samples, MAX and AVG still give one row holding NULLs; the count is then "0", so
        // that a route saved without samples is removed like any other.
        if (cursorAVG.moveToFirst()) 
        {
	  		//Rellenamos el numero de samples
	  		num_muestras = cursorAVG.isNull(0) ? "0" : cursorAVG.getString(0);
	  		save_route_samples.setText(num_muestras);
	  		
	  		//Rellenamos la velocidad media
	  		velocidad_media = cursorAVG.getString(1);
	  		save_route_vel_media.setText(velocidad_media + " km/h");
	  		
	  		//Rellenamos la velocidad max
	  		velocidad_max = cursorAVG.getString(2);
	  		save_route_vel_max.setText(velocidad_max + " km/h");
	  		
        }
        cursorAVG.close();
        
        // A "0" sample count skips the route lookup and the mileage step, so mileage keeps its "0"
        // default for the save.
        if (num_muestras.equals("0"))
        {
        	//Rellenamos el campo del tiempo total con error
	  		save_route_tiempo_total.setText("Error data");
	  		
	  		//Rellenamos el campo de la velocidad media con error
	  		save_route_vel_media.setText("Error data");
	  		
	  		//Rellenamos el campo de la velocidad max con error
	  		save_route_vel_max.setText("Error data");
	  		
	  		//Rellenamos el campo del mileage con error
	  		save_route_mileage.setText("Error data");
	  		
	  		//Rellenamos el numero de muestras con error
	  		save_route_samples.setText("Error data");
	    	db.close();
        }
        else
        {        
			//obtenemos los datos de la bbdd de ese id
	        Cursor cursorRutas = db.rawQuery(	"SELECT fichero,fecha,hora_ini, hora_fin,tiempo_total,samples_sec " +
														"FROM ds_fich_datos " +
														"WHERE ROWID = ?",
	        									new String[] { id_fich_datos });
		
			//Si tiene datos el cursor de rutas
			if (cursorRutas != null) 
			{
				// If no ds_fich_datos row has this ROWID, tiempo_total stays "0" and the split
				// below has no second part, so the catch shows "0 km".
				if (cursorRutas.moveToFirst()) 
				{
					//escribir el nombre de la ruta
					text_name_route.setText(cursorRutas.getString(0));
					
		            //Rellenamos el campo fecha
		            fecha = cursorRutas.getString(1);
		            save_route_fecha.setText(fecha);
		            
		            //Rellenamos el campo hora de inicio
		            hora_ini = cursorRutas.getString(2);
		            save_route_hora_ini.setText(hora_ini);
		
		            //Rellenamos el campo hora de fin
		            hora_fin = cursorRutas.getString(3);
		            save_route_hora_fin.setText(hora_fin);
		            
		            //Rellenamos el campo del tiempo total
		            tiempo_total = cursorRutas.getString(4);
		            save_route_tiempo_total.setText(tiempo_total);
		            
		            //Rellenamos el campo samples_sec
		            num_muestras_sec = cursorRutas.getString(5);
		            save_route_samples_sec.setText(num_muestras_sec);
				}
			}
			// The empty-data branch closes the database on its own.
			cursorRutas.close();
			db.close();
			
			// tiempo_total is read as "minutes:seconds". For example, "12:30" gives 750 s, and at
			// 48 km/h that is 48*750/3600 = 10.0 km.
			try
			{
				//Obtenemos el mileage
				String[] arrayTiempo = tiempo_total.split(":");
				
				//Calculos
				int tiempo_seg = Integer.parseInt(arrayTiempo[0])*60 + Integer.parseInt(arrayTiempo[1]);
				
				// velocidad_media is null when AVG had no rows, and parseFloat then throws into
				// the catch below.
				mileage = String.valueOf((Float.parseFloat(velocidad_media)*tiempo_seg)/3600);
				
				// Strings longer than five characters are cut to four, e.g. "10.416667" becomes
				// "10.4". A value of exactly five characters is kept whole.
				if (mileage.length() > 5)
				{
					mileage = mileage.substring(0, 4);
				}
		            
				//Rellenamos el campo del mileage
				save_route_mileage.setText(mileage + " km");
			}
			catch (Exception ex)
			{
				//Rellenamos el campo del mileage
				save_route_mileage.setText("0" + " km");
			}

        }
        
        //BOTON PARA GUARDAR LA RUTA, BD
        button_save_route.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 
 		        //Reproducimos el sonido correspondiente al boton de guardar la ruta
 		        if (MyOptions.getBoolean("checkboxSound",true))
 		        {
 		        	mp = MediaPlayer.create(SaveRoute.this, R.raw.save_route);
 		        	mp.start();
 		        }
            	 
            	//actualizamos la info de la bd
     			//Abrimos la base de datos
     	        SQLiteDatabase dbw = drivingStylesDB.getWritableDatabase();
     	        // Only the route name goes in as a bound argument. The four numbers are joined
     	        // straight into the SQL text, so a null value becomes the word null and lands in
     	        // the column as NULL.
     	        String sql =	"UPDATE ds_fich_datos SET " +
     								"fichero=? ," +
     								"num_muestras=" + num_muestras +	"," +
     								"velocidad_media=" + velocidad_media +	"," +
     								"velocidad_max=" + velocidad_max +	"," +
     								"mileage=" + mileage +	" " +
     								"WHERE ROWID = ?";
     			// The route name comes from the text box as typed and may be empty.
     			dbw.execSQL(sql, new Object[] { text_name_route.getText().toString(), id_fich_datos });
     			dbw.close();
 	            
 		        // The row is updated before finish(), so the screen only closes after the write
 		        // has run.
 		        finish();
             }
        });
        
        //BOTON PARA BORRAR LA RUTA
        button_del_route.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 
 		        //Reproducimos el sonido correspondiente al boton de borrar la ruta
 		        if (MyOptions.getBoolean("checkboxSound",true))
 		        {
 		        	// A new MediaPlayer is made on every press and assigned to mp, replacing the
 		        	// earlier one.
 		        	mp = MediaPlayer.create(SaveRoute.this, R.raw.delete_route);
 		        	mp.start();
 		        }
 		        
 		        BorrarRuta();
            }
        });
        
    }

	/**
	 * Asks for confirmation first. Nothing is deleted on Cancel, and the dialog cannot be
	 * dismissed any other way.
	 */
	protected void BorrarRuta()
	{
		//Creamos un dialogo que pida al usuario que confirme la eliminación de la ruta
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle(getResources().getString(R.string.delete_route_caption)); 
		dialogo1.setMessage(getResources().getString(R.string.delete_route_label));           
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton(R.string.Acept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				
				//Abrimos la base de datos
    	        SQLiteDatabase dbw = drivingStylesDB.getWritableDatabase();

	    	    //Borramos la ruta y sus datos
	 			dbw.execSQL("DELETE FROM ds_fich_datos WHERE id = ?", new Object[] { id_fich_datos });
	 			// The sample rows are matched on id_fich_datos, while the route row above is
	 			// matched on its id column.
	 			dbw.execSQL("DELETE FROM ds_datos WHERE id_fich_datos = ?", new Object[] { id_fich_datos });
		            
		        //Cerramos las bases de datos
		        dbw.close();
    	        
				//Volvemos a la ultima ventana
				finish();
			}
		});
		dialogo1.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
			}
		});
		dialogo1.show();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	public void onClick(DialogInterface dialog, int which) {
	}
}
