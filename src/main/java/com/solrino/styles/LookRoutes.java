/*
 * Lists the recorded routes from ds_fich_datos, using four parallel string lists filled from one
 * query and handed to MyArrayAdapter. onCreate first deletes routes with zero samples, then loads
 * the list. onResume reloads it with only routes that have samples. Tapping a row opens SeeRoute
 * with that row's list position and closes this screen.
 */
package com.solrino.styles;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class LookRoutes extends ListActivity {

	
	/**
	 * Created at construction; no database is opened until the first get...Database call.
	 */
	public DataBase drivingStylesDB = new DataBase(this);
	/**
	 * Parallel lists, one entry per route at the same index: file name, actualizado flag, date
	 * plus start time, and sample count.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> enviado = new ArrayList<String>();
	ArrayList<String> fecha = new ArrayList<String>();
	ArrayList<String> num_muestras = new ArrayList<String>();

	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		//Borrando Estadisticas de ficheros sin datos
		SQLiteDatabase dbw = drivingStylesDB.getWritableDatabase();
		// Empty routes are removed before listing, so rows with num_muestras 0 do not reach the
		// adapter from this screen.
		String strSQL = "DELETE FROM ds_fich_datos WHERE num_muestras=0";
		dbw.execSQL(strSQL);
		dbw.close();
		
		SQLiteDatabase db = drivingStylesDB.getReadableDatabase();			
		String SQLaux=" SELECT fichero, actualizado,fecha, hora_ini, num_muestras FROM ds_fich_datos WHERE 1=1 ";
		Cursor cursorRutas = db.rawQuery(SQLaux, null);
		
		while (cursorRutas.moveToNext()) {
			names.add(cursorRutas.getString(0));
			enviado.add(cursorRutas.getString(1));
			// Date and start time are joined with one space into a single display string.
			fecha.add(cursorRutas.getString(2)+" "+cursorRutas.getString(3));
			num_muestras.add(cursorRutas.getString(4));
		}
		
        
		ArrayAdapter<String> adapter = new MyArrayAdapter(this, names,fecha,enviado,num_muestras);        
	    setListAdapter(adapter);
	    cursorRutas.close();
	    db.close();	
		
	}
	
	
	
	
	 @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    Intent intent = new Intent(getBaseContext(),SeeRoute.class);
	    // The extra is the list position, which is the row's index in this query's order, not its
	    // id column.
	    intent.putExtra("var_position", position);
	    startActivity(intent);
	    // finish closes the list, so going back from SeeRoute does not return to this instance.
	    finish();
	  }



	 @Override
		protected void onResume() {		
			super.onResume();
			SQLiteDatabase db = drivingStylesDB.getReadableDatabase();			
			String SQLaux=" SELECT fichero, actualizado, fecha, hora_ini, num_muestras FROM ds_fich_datos WHERE num_muestras >0 ";
			Cursor cursorRutas = db.rawQuery(SQLaux, null);
			
			//todos los arrayList tienen que estar limpios por si hay que rellenarlos
			names.clear();
			// Clearing matters because onResume always follows onCreate, which has already filled
			// these lists; without it every route would appear twice.
			fecha.clear();
			enviado.clear();
			num_muestras.clear();
			
			while (cursorRutas.moveToNext()) {
				names.add(cursorRutas.getString(0));
				enviado.add(cursorRutas.getString(1));
				fecha.add(cursorRutas.getString(2)+" "+cursorRutas.getString(3));
				num_muestras.add(cursorRutas.getString(4));
				
			}
			
			//rellenamos el adapter con los datos
			ArrayAdapter<String> adapter = new MyArrayAdapter(this, names,fecha,enviado,num_muestras);        
			setListAdapter(adapter);
			cursorRutas.close();
			db.close();
	    
	  }




}
