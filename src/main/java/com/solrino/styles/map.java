/*
 * Shows the current position live on a map by polling the values held in the shareData instance
 * once per second. onCreate sets up the map, schedules the polling runnable and, when a latitude
 * is already known, drops a car marker at the start point. Each run parses latitude, longitude and
 * speed. From the second known fix on, it draws a speed-coloured segment from the previous point
 * and recentres the map. onDestroy cancels the pending run.
 */
package com.solrino.styles;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class map extends MapActivity {

	private shareData shareDataSingleton;	
	
	MapView myMapView = null;
	MapController myMC = null;
	private int velocidad=0;
	private int color=1;
	
	private Handler mHandler = new Handler();
	
	double latitud = 0.0;
	double longitud = 0.0;

	//Points to draw overlay line
	GeoPoint gp1 = new GeoPoint(0,0);
	GeoPoint gp2 = new GeoPoint(0,0);

	
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			latitud = Double.parseDouble(shareDataSingleton.getLatitud());
			longitud = Double.parseDouble(shareDataSingleton.getLongitud());
			velocidad = Integer.parseInt(shareDataSingleton.getSpeed());
			
			if(!shareDataSingleton.getLatitud().equals("0")){
	
				// GeoPoint takes microdegrees, so a latitude of 40.4168 becomes 40416800; the int
				// cast drops any remaining fraction.
				gp2 = new GeoPoint((int) (latitud * 1E6),(int) (longitud * 1E6));
				
				//Color line by velocity
				if(velocidad>120) color=4; else if(velocidad>90) color=3; else if(velocidad>50) color=2; else color=1;
				
				//First -> do not draw line but point
				if (gp1.getLatitudeE6()!=0) {				
					// Colour bands: a speed of 130 gives 4, 100 gives 3, 60 gives 2, and 50 or
					// less gives 1, because each test is strictly greater-than. While gp1 still
					// holds its (0,0) start value, no segment is drawn.
					myMapView.getOverlays().add(new DirectionPathOverlay(gp1, gp2, color));
					myMC.setCenter(gp2);
				}
				
				// Stored even when no segment was drawn, so the first known fix becomes the start
				// of the next segment.
				gp1=gp2;
			}

			// Reschedules itself every 1000 ms until onDestroy removes it.
			mHandler.postDelayed(this, 1000);
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		//Get shareDataSingleton instance
		shareDataSingleton = shareData.getInstance();

		//Resource Objects
		Resources r = getResources();
		Drawable drawable = r.getDrawable(R.drawable.icon_coche);
			
		// map display
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setSatellite(false);
		myMC = myMapView.getController();
				
		myMC.setZoom(14);
				
		//Zoom Control
		myMapView.setBuiltInZoomControls(true);
		myMapView.displayZoomControls(true);
		
		//Live data
		mHandler.removeCallbacks(mUpdateTimeTask);
		// The removeCallbacks just before this clears any pending run, so only one polling chain
		// is active at a time.
		mHandler.postDelayed(mUpdateTimeTask, 1000);
			
		latitud = Double.parseDouble(shareDataSingleton.getLatitud());
		longitud = Double.parseDouble(shareDataSingleton.getLongitud());

		GeoPoint startGP = new GeoPoint((int) (latitud*1E6),(int) (longitud * 1E6));
		
		List<Overlay> mapOverlays = myMapView.getOverlays();
		
		if(!shareDataSingleton.getLatitud().equals("0")){
			MyOverlay itemizedOverlay = new MyOverlay(drawable, this);
			OverlayItem overlayitem = new OverlayItem(startGP, "Route:", "textoSalida");
			itemizedOverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedOverlay);
		}	
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
}
