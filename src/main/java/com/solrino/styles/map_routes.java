/*
 * Draws a stored route on a map. It reads the samples of one recording from ds_datos, selected by
 * the id passed as "id_fichero", and that recording's summary row from ds_fich_datos. The first
 * sample with a coordinate becomes the start point and the map centre. The same cursor then
 * continues, drawing a speed-coloured segment to every tenth later row that has a coordinate. The
 * summary fields then fill a popup text shared by two markers: a car icon at the start and a red
 * one at the last point drawn.
 */
package com.solrino.styles;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class map_routes extends MapActivity {
	
	//Bbdd
	private String id_fich_datos = "";
	private DataBase drivingStylesDB = new DataBase(this);  // database wrapper
	
	MapView myMapView = null;
	MapController myMC = null;
	private int velocidad=0;
	private int color;
	
	//Points to draw overlay line
	GeoPoint gp1 = new GeoPoint(0,0);
	GeoPoint gp2 = new GeoPoint(0,0);
	/**
	 * Stays (0,0) when no row has a coordinate; in that case the map centres there and both
	 * markers sit at (0,0).
	 */
	GeoPoint startGP = new GeoPoint(0,0);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_routes);
			
		// map display
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setSatellite(false);
		
		//Resource Objects
		Resources r = getResources();
		Drawable drawable = r.getDrawable(R.drawable.icon_coche);
		Drawable drawable_red = r.getDrawable(R.drawable.icon_coche_red);
			
		//Capture all rows from bbdd
		SQLiteDatabase db = drivingStylesDB.getReadableDatabase();
		
		//Initial values from SQL query
		String fichero="";
		String fecha="";
	    String hora_ini="";
	    String hora_fin="";
	    String tiempo_total="";
	    String velocidad_media="";
	    String velocidad_max="";
		
		//Capture values sent via intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id_fich_datos=(String) extras.get("id_fichero");
		}
			
		//Get ds_datos data
		Cursor cursor_ds_datos = db.rawQuery("SELECT speed,Lat, Lng FROM ds_datos WHERE id_fich_datos=?", new String[] { String.valueOf(id_fich_datos) });	
				
		//The first row is skipped
		if (cursor_ds_datos.moveToFirst()) {
			// Stops at the first row whose Lat string is not "0". If there is no such row, the
			// loop leaves the cursor past the end and the drawing loop below reads nothing.
			while (cursor_ds_datos.moveToNext()) { 
				    //Get initial coordinate
				    double latitude = Double.parseDouble(cursor_ds_datos.getString(1));
				    double longitude = Double.parseDouble(cursor_ds_datos.getString(2));
				    //Compruebo si hay coordenadas
				    if (!cursor_ds_datos.getString(1).equals("0")){
					    gp1 = new GeoPoint((int) (latitude * 1E6),(int) (longitude * 1E6));
					    startGP = gp1;
					    break; //Salgo cuando encuentro una coordenada
				    }
			} 
		}
		
		myMC = myMapView.getController();
		if(startGP != null) myMC.setCenter(startGP);
				
		myMC.setZoom(14);
		
			
		// Resumes from the row where the start point was found. cont counts rows from there, so
		// with the start at row s, rows s+10, s+20 and so on are sampled, and the rows in between
		// are stepped over unread.
		int cont = 0;
		while (cursor_ds_datos.moveToNext()) {
				cont++;
				if(cont%10==0){
					//Get coordinate
					double latitude = Double.parseDouble(cursor_ds_datos.getString(1));
					double longitude = Double.parseDouble(cursor_ds_datos.getString(2));
					velocidad = Integer.parseInt(cursor_ds_datos.getString(0));
					
					// Rows whose Lat is "0" are skipped without moving gp1, so the next segment
					// joins the last point that had a coordinate.
					if (!cursor_ds_datos.getString(1).equals("0")){
					
						gp2 = new GeoPoint((int) (latitude * 1E6),(int) (longitude * 1E6));
						//Color line by velocity
						if(velocidad>120) color=4; else if(velocidad>90) color=3; else if(velocidad>50) color=2; else color=1;
				
						myMapView.getOverlays().add(new DirectionPathOverlay(gp1, gp2, color));
						// After the loop, gp1 is the last point drawn, or the start point if none
						// was drawn, and the red end marker is placed there.
						gp1=gp2;
					}
				}	
		}
		
		cursor_ds_datos.close();
		// Get cursor from desired ROWID from current table
	    cursor_ds_datos = db.rawQuery("SELECT fichero,fecha,hora_ini,hora_fin, tiempo_total,velocidad_media,velocidad_max FROM ds_fich_datos WHERE ROWID = ?", new String[] { String.valueOf(id_fich_datos) });
	    // Read requested row
	    if (cursor_ds_datos.moveToFirst()) {
	    	// ROWID in ds_fich_datos is matched against the same id that selects the samples in
	    	// ds_datos; if no row matches, every summary string stays "".
	    	fichero = cursor_ds_datos.getString(0);
	    	fecha = cursor_ds_datos.getString(1);
	    	hora_ini = cursor_ds_datos.getString(2);
		    hora_fin = cursor_ds_datos.getString(3);
		    tiempo_total = cursor_ds_datos.getString(4);
		    velocidad_media = cursor_ds_datos.getString(5);
		    velocidad_max = cursor_ds_datos.getString(6);
	    }
	    cursor_ds_datos.close();
	    
		//Close all database connections
		db.close();
	    
		// Text to display when the user taps on the target item
	   	String textoSalida = "Tiempo total: " + tiempo_total
	   			+"\nHora inicio: "+ hora_ini
	   			+"\nHora fin:     "+ hora_fin
	   			+"\nVelocidad media: "+ velocidad_media + " km/h"
	   			+"\nVelocidad Max: "+ velocidad_max + " km/h";
	   
	   	List<Overlay> mapOverlays = myMapView.getOverlays();
		
		MyOverlay itemizedOverlay = new MyOverlay(drawable, this);
		OverlayItem overlayitem = new OverlayItem(startGP, "Route: "+fichero +" ("+fecha+")" , textoSalida);
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);
		
		MyOverlay itemizedOverlay1 = new MyOverlay(drawable_red, this);
		// The end marker's title shows the total time where the start marker's title shows the
		// date.
		OverlayItem overlayitem1 = new OverlayItem(gp1, "Route: "+fichero +" ("+tiempo_total+")" , textoSalida);
		itemizedOverlay1.addOverlay(overlayitem1);
		mapOverlays.add(itemizedOverlay1);
		
		//Zoom Control
		myMapView.setBuiltInZoomControls(true);
		myMapView.displayZoomControls(true);
		
		
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
}
