/*
 * Settings screen that builds its preferences from XML and keeps the Bluetooth and GPS checkboxes
 * in step with the real adapter and provider. Ticking Bluetooth starts a worker thread that
 * enables the adapter and polls for it behind a progress dialog, then reloads the paired-device
 * list. The exit counter shared between that thread and the UI records whether the wait timed out,
 * and onWindowFocusChanged reads it to untick the box and disable sensor choice. The GPS box opens
 * the system location settings and is reset from the provider state on return. The User summary is
 * rebuilt on create, resume, focus change and after each reported change.
 */
package com.solrino.styles;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;


public class PreferencesApp extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Marks the return from the system location settings in onActivityResult.
	 */
	protected static final int REQUEST_CODE_GPS = 1; 
	
		private BluetoothAdapter btAdapter;
		private CheckBoxPreference CheckBluetooth;				
		private CheckBoxPreference CheckGPS;
		private ListPreference prefPaired;
		private ListPreferenceMultiSelect prefSensors;
		private Runnable enableBluetoothThread;
		private ProgressDialog mProgress;
		/**
		 * Count of failed polls in enableBluetoothMethod; a value above 5 means Bluetooth never
		 * came on within the wait.
		 */
		int exit=0;
		private LocationManager mlocationManager;
			
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			
			// Get the local Bluetooth adapter
			 btAdapter = BluetoothAdapter.getDefaultAdapter();
			//  Para comprobar el estado del GPS
			 mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			 
	     //Elementos de mis Preferencias
			CheckBluetooth = (CheckBoxPreference) findPreference("checkboxBluetooth");
			// Only the Bluetooth box and the User field report changes to onPreferenceChange; the
			// GPS box uses a click listener instead.
			CheckBluetooth.setOnPreferenceChangeListener(this);		
			
		    CheckGPS = (CheckBoxPreference) findPreference("checkboxGPS");
		    		    
			prefPaired = (ListPreference) findPreference("devicePaired");
			
			prefSensors = (ListPreferenceMultiSelect) findPreference("sensorsSelected");
			EditTextPreference etp_aux = (EditTextPreference)findPreference("User");	        
	     	
	     	etp_aux.setSummary("User: " + etp_aux.getText());
	     	
	     	etp_aux.setOnPreferenceChangeListener(this);
	     	
	     	// Check if Bluetooth is supported on the device.
			if (btAdapter != null) {
				//Marco el estado del checkbox de acuerdo a su estado
				CheckBluetooth.setChecked(btAdapter.isEnabled()); 					
			}else {	
				Toast.makeText(getBaseContext(), R.string.Bluetooth_NotSuported,Toast.LENGTH_SHORT).show();
				// With no adapter the box is greyed out, and the paired list below ends up empty.
				CheckBluetooth.setEnabled(false);  
			}
			
				
			//Cargo Lista con los dispositivos emparejados		
			loadPairedDevicesInListPreferences();
			
			loadSensorsInListPreferenceMultiSelect();
			
						
			CheckGPS.setOnPreferenceClickListener(
	        		new Preference.OnPreferenceClickListener()
	                {
	                    @Override
						public boolean onPreferenceClick(Preference arg0) 
	                    {
	                    	//Me abre ventana de configuracion
	                    	 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);	                        
	                        startActivityForResult(intent,REQUEST_CODE_GPS );	                        
	                        // Returning false leaves the default handling in place, so the box
	                        // still toggles; onActivityResult later sets it to the real GPS state.
	                        return false;
	                    }
	                }
	        );

			
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			
			EditTextPreference etp_aux = (EditTextPreference)findPreference("User");	        
	     	etp_aux.setSummary("User: " + etp_aux.getText());

		}






		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {								
			 switch (requestCode) {
			
			 case REQUEST_CODE_GPS :
				 // resultCode is not consulted; on return the box simply mirrors whether the GPS
				 // provider is enabled.
				 if(mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){	
						CheckGPS.setChecked(true);
					}else{ 									
						CheckGPS.setChecked(false);				
					}
				break;
			}						
		}
		

		
		protected void loadPairedDevicesInListPreferences() {		       
		      // Sin Bluetooth no hay dispositivos emparejados
		      Set<BluetoothDevice> pairedDevices = btAdapter != null
		    		  ? btAdapter.getBondedDevices()
		    		  : Collections.<BluetoothDevice>emptySet();

		      // Both arrays are sized to the bonded set; with no adapter or no pairings they stay
		      // empty and the list has no entries.
		      String [] nombresAmostrar = new String [pairedDevices.size()];;
		      String [] direccionesMAC = new String [pairedDevices.size()];
		      
		      int cont=0;
		     		      		     
		      // Si hay dispositivos emparejados
		      // lleno la lista con el nombre y la
		      // dirección MAC
		      if (pairedDevices.size() > 0) {
		          for (BluetoothDevice pairedDevice : pairedDevices) {		        	  
		        	  
		        	  nombresAmostrar[cont]=pairedDevice.getName();		    
		        	  direccionesMAC[cont]=pairedDevice.getAddress();
		              cont++;
		            }
		          

		      }
		      
		         
		      // Entries show device names and values hold MAC addresses matched by index, so the
		      // stored preference is the address.
		      prefPaired.setEntries(nombresAmostrar);		      
		      prefPaired.setEntryValues(direccionesMAC);
		      
		   }

		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			
			 super.onWindowFocusChanged(hasFocus);
			  
		     EditTextPreference etp_aux = (EditTextPreference)findPreference("User");	        
		     etp_aux.setSummary("User: " + etp_aux.getText());
		     
		     //Si tengo problemas con el Bluetooth me aseguro de tener
		     //el checkbox desmarcado y el boton de sensores deshabilitado
		     if(exit>5){		    	 
		    	 	// exit passes 5 only when enableBluetoothMethod gives up; any other count,
		    	 	// including 0 before any attempt, enables sensor selection.
		    	 	CheckBluetooth.setChecked(false);
		    	 	prefSensors.setEnabled(false);
		     }else{
		    	 	prefSensors.setEnabled(true);
		     }
		     
		    }
		
			

		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			// For the Bluetooth box newValue is a Boolean; for User it is the typed text, which
			// parses as false unless it reads "true", but result is only used under the Bluetooth
			// key.
			Boolean result = Boolean.valueOf(newValue.toString());
			
		
			if (preference.getKey().equals("checkboxBluetooth")) {																		
				if(result){
					
					enableBluetoothThread = new Runnable(){						 
			            public void run() {
			            		enableBluetoothMethod();
			                }
			            };
			                    
			          // Enabling runs off the UI thread because enableBluetoothMethod sleeps
			          // between polls.
			          Thread thread =  new Thread(null, enableBluetoothThread);		                        
			          thread.start();
			        
														
					// We show a progress dialog and we inform user that the
					// phone
					// is enable Bluetooth
					mProgress = ProgressDialog.show(this, getResources()
							.getString(R.string.Wait), getResources().getString(
							R.string.Bluetooth_Activating), true);					

				    
				}else{					
					// Turning Bluetooth off acts at once, with no polling or dialog.
					btAdapter.disable();
					CheckBluetooth.setChecked(false);
				}
					
				
			}
		
			   
			EditTextPreference etp_aux = (EditTextPreference)findPreference("User");	        
	     	etp_aux.setSummary("User: " + etp_aux.getText());
	     	
	     	
			// Returning true lets the new value be stored.
			return true;
		}
	

		private void enableBluetoothMethod(){
			try {				
				
				btAdapter.enable();
							
				exit=0;
				// Polls up to six times, 3 s apart: each check that finds Bluetooth off adds 1,
				// and the loop ends when exit reaches 6, after about 18 s; success at the third
				// check leaves exit at 2.
				do{
					
					if(btAdapter.isEnabled()){
						break;
					}else{
						exit++;
						
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}	
					}
					
				}while(exit<=5);
				
				
										
			} catch (final Exception e) {
				// A toast needs the UI thread's looper.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Error "+ e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}			
			// The dialog is dismissed on the UI thread whether enabling succeeded, timed out or
			// threw.
			runOnUiThread(new Runnable() {
	            public void run() {
	                    	mProgress.dismiss();  
	                            
	                  }
	            });
			
			//Despues de activarlo tengo que cargar los dispositivos emparejados
			loadPairedDevicesInListPreferences();
			
		}
		
		
		protected void loadSensorsInListPreferenceMultiSelect() {		       
			  Sensors sensorsSingleton = Sensors.getInstance();
			  Hashtable<String, String> HtVehicleSensors = sensorsSingleton.getVehicleSensors();
			   
		      String [] sensor = new String [HtVehicleSensors.size()];
		      String [] sensorCode = new String [HtVehicleSensors.size()];		      
		      int cont=0;
		     
		      if (HtVehicleSensors.size() > 0) {
		    	  // Names and codes are paired by index, relying on the Hashtable's keys() and
		    	  // values() walking its entries in the same order; cont always equals i.
		    	  ArrayList<String> sensors = Collections.list(HtVehicleSensors.keys());
		    	  ArrayList<String> sensorsValues = new ArrayList<String>(HtVehicleSensors.values());
		    	  for(int i=0; i<HtVehicleSensors.size(); i++ ){
		    		  sensor[cont] = sensors.get(i);
		    		  sensorCode[cont]=sensorsValues.get(i);
		    		  cont++;		    		  
		    	  }		    	  		          
		      }
		      
		      // Entries show sensor names, and the stored values are their codes.
		      prefSensors.setEntries(sensor);		      
		      prefSensors.setEntryValues(sensorCode);
		      
		   }
		
}
