/*
 * Started service that chooses the best enabled location provider with fine accuracy and speed
 * support, then registers one inner listener for both location fixes and GPS status events. Each
 * fix is written into latitude and longitude TextViews of the static ACTIVIDAD and pushed as
 * strings, along with km/h speed when present, into the shareData singleton. Each satellite-status
 * event counts the visible satellites and shows the count. onDestroy unregisters the same listener
 * from both update streams; nothing binds to the service.
 */
package com.solrino.styles;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import java.util.Iterator;

public class GPSservice extends Service
{

	/**
	 * Must be set to an activity whose layout holds the GPS TextViews before the service starts,
	 * because every location and satellite callback looks its views up through it.
	 */
	public static Activity ACTIVIDAD;
	 shareData shareDataSingleton;
	private LocationManager mlocationManager = null;
	/**
	 * Kept in a field because onDestroy has to pass the same object to both remove calls.
	 */
	private MyGeneralLocationListener variableMyLocationListener;

	

	@Override
	public void onCreate() {
		super.onCreate();
		mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		 shareDataSingleton= shareData.getInstance();
	     
	     startingServicie();
	      
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mlocationManager.removeUpdates(variableMyLocationListener);
		mlocationManager.removeGpsStatusListener(variableMyLocationListener);
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	public void startingServicie() {
		searchSignal();

	}
	
	
private void searchSignal() {
		
		Criteria criteria = new Criteria();
		criteria.setSpeedRequired(true);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		variableMyLocationListener = new MyGeneralLocationListener();
		// Passing true limits the choice to providers that are currently enabled.
		String provider = mlocationManager.getBestProvider(criteria, true);
		
		//  Con esta variable la hago global por que la necesito en
		//  EL DETENER EL SERVICIO
		//  Si es null es por que no hay proveedores disponibles
		
		if (provider != null){
			// Zero minimum time and zero minimum distance ask for every fix the provider produces.
			mlocationManager.requestLocationUpdates(provider, 0, 0, variableMyLocationListener);
			mlocationManager.addGpsStatusListener(variableMyLocationListener);
					    
			
		}
	
		
	}
	
	
	
	
	
	private class MyGeneralLocationListener implements LocationListener,GpsStatus.Listener {
	
		@Override
		public void onLocationChanged(Location locAux) {
			if(locAux != null){
				displayLocationInfo(locAux);				
			}

		}
		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		
		  //Aqui recibo informacion sobre el estado del GPS,
		  //por ejemplo el numero de satelites,etc..
		 
		@Override
		public void onGpsStatusChanged(int event) {
			int contSat = 0;
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// GpsStatus exposes its satellites only as an Iterable, so the count comes from
				// walking it to the end.
				GpsStatus status = mlocationManager.getGpsStatus(null);
				Iterable<GpsSatellite> GpsSatelliteList = status.getSatellites();				
				
				Iterator<GpsSatellite> it = GpsSatelliteList.iterator();
				while (it.hasNext()) {
					contSat++;
					it.next();
				}
				
				// AQUI YA TENGO EL NUMERO DE SATELITES
				//Ahora lo muestro en pantalla
				setSatelliteInfo(contSat);

				break;

			default:
				break;
			}

		}
	}

	
	public void setSatelliteInfo(int numero) {
		((TextView) ACTIVIDAD.findViewById(R.id.tabGps_numberOfSatellites)).setText(String.valueOf(numero));

	}
	
	

	public void displayLocationInfo(Location locAux) {
		double latitud; 
		double longitud;
	
			((TextView) ACTIVIDAD.findViewById(R.id.tabGPS_latitude))
					.setText(String.valueOf(locAux.getLatitude()));

			((TextView) ACTIVIDAD.findViewById(R.id.tabGPS_longitude))
					.setText(String.valueOf(locAux.getLongitude()));
			
			latitud =locAux.getLatitude(); 
		    longitud = locAux.getLongitude();
		    // Coordinates are shared as decimal strings rather than doubles.
		    shareDataSingleton.setLatitud(String.valueOf(latitud));
			shareDataSingleton.setLongitud(String.valueOf(longitud));
			
			 
	        // Speed is updated only when the fix carries one; otherwise the last shared value
	        // stays in place.
	        if(locAux.hasSpeed()){
	        	
	        	// m/s a km/h
	        	Float velGPS= locAux.getSpeed() * 3.6F;
	        	
	        	// intValue truncates, so 2.9 m/s becomes 10.44 km/h and is stored as "10".
	        	shareDataSingleton.setVelGPS(String.valueOf(velGPS.intValue()));
	        	
	        }
	       
		    
		  

	}
}
