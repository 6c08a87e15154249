package com.solrino.styles;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrino.styles.obdcodes.OBDCode;
import com.solrino.styles.obdcodes.ambientAirTemperature;
import com.solrino.styles.obdcodes.barometricPressure;
import com.solrino.styles.obdcodes.dtcs;
import com.solrino.styles.obdcodes.engineCoolantTemperature;
import com.solrino.styles.obdcodes.intakeAirTemperature;
import com.solrino.styles.obdcodes.intakeMainfoldAbsolutePressure;
import com.solrino.styles.obdcodes.longTermFuelTrim;
import com.solrino.styles.obdcodes.pidsECUSuppots;
import com.solrino.styles.obdcodes.rpm;
import com.solrino.styles.obdcodes.runTimeSinceEngineStart;
import com.solrino.styles.obdcodes.shortTermFuelTrim;
import com.solrino.styles.obdcodes.speed;
import com.solrino.styles.obdcodes.throttlePosition;
import com.solrino.styles.obdcodes.vin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

public class DataLiveService extends Service implements AccelerometerListener {
	
	// Variables para el Service
	private static final String ACTION_STRING_ACTIVITY = "ToActivity";
	private static final String ACTION_STRING_SERVICE = "ToService";
	private static final String[] protocols = {
		"SAE J1850 PWM 41.6 kbaud",
        "SAE J1850 VPW 10.4 kbaud",
        "ISO 9141-2 10.4 kbud",
        "ISO 14230-4 KWP 10.4 kbaud",
        "ISO 14230-4 KWP 10.4 kbaud",
        "ISO 15765-4 CAN 11 bit 500 kbaud",
        "ISO 15765-4 CAN 29 bit 500 kbaud",
        "ISO 15765-4 CAN 11 bit 250 kbaud",
        "ISO 15765-4 CAN 29 bit 250 kbaud",
        "SAE J1939 CAN 29 bit 250 kbaud",
        "USER1 CAN 11 bit 125 kbaud",
        "USER2 CAN 11 bit 50 kbaud"};
	public static Activity ACTIVIDAD;	// Referencia a la Actividad de DataLive
	
	// Variables Bluetooth
	private BluetoothAdapter btAdapter;
	private BluetoothDevice btDevice;
	private BluetoothSocket btSocket;
	private InputStream in = null;
	private OutputStream out = null;
	
	// Variables usadas para el control del thread y del DataLive
	private volatile boolean stop = false;
	int exit = 0;
	@SuppressWarnings("unused")
	private boolean instance = true;
	private Runnable backgroundConection;
	private shareData shareDataSingleton;
	private SharedPreferences MyOptions;
	private ArrayList<String> arrayListDTCs;
	private Hashtable<String,String> HtSensorValues;
	
	//Variables usadas para calcular la aceleracion/deceleracion
	private Float difTime;
	private Long finalTimeOfSpeedrequest;
	private Long initialTimeOfSpeedrequest;
	private Float acceleration;
	private Float maxDeceleration;
	private Float initialSpeed;
	private Boolean isSpeedSelected;
	
	// Arrays que contienen los TextViews, Progressbar y valores(clave/valor) asociados a la rejilla principal
	private ArrayList<TextView> textViewsArrayList;
	private ArrayList<ProgressBar> progressBarArrayList;
	private String[] sensorsSelected;

	// Variables usadas en el accelerometer
	private Float maxX, maxY, maxZ;
	private Float minX, minY, minZ;
	private Float maxOfXYZ;
    
	// Variables de los componentes de la activity del datalive
    private TextView tvDeceleration;
	private TextView tvAcceleration;
	private ProgressBar pbAcceleration;
	private ProgressBarReverse pbDeceleration;
	
	 
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("myDebug", "DataLiveService onCreate");
		finalTimeOfSpeedrequest = 0L;
		initialTimeOfSpeedrequest = 0L;
		acceleration = 0f;
		initialSpeed = 0f;
		isSpeedSelected = false;
		maxDeceleration = 0f;
		minX = 0f;
		minY = 0f;
		minZ = 0f;
		maxX = 0f;
		maxY = 0f;
		maxZ = 0f;
		maxOfXYZ = 0f;
		shareDataSingleton = shareData.getInstance();
		MyOptions = PreferenceManager.getDefaultSharedPreferences(this);
		textViewsArrayList = new ArrayList<TextView>();
		progressBarArrayList = new ArrayList<ProgressBar>();
		// An empty preference splits into one empty string, so sensorsSelected always has at least
		// one element; index 0 equal to "" below means no selection.
		sensorsSelected = MyOptions.getString("sensorsSelected", "").split(ListPreferenceMultiSelect.SEPARATOR);
		HtSensorValues = new Hashtable<String, String>();
		
		// Si la variable es != null significa que la warning es OK
		if (serviceReceiver != null) {
			//Register receiver filter
			IntentFilter intentFilter = new IntentFilter(ACTION_STRING_SERVICE);
			registerReceiver(serviceReceiver, intentFilter);
		}
		
		// The connection thread starts before the layout is built; generateLayout reads ACTIVIDAD,
		// which must be set before the service is created.
		startingService();
		generateLayout();
	}
	
	
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("myDebug", "DataLiveService onDestroy");
        endingService();
        unregisterReceiver(serviceReceiver);
    }
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	// ========================================================================================================================//
	//																														   //
	// 		 										Tratamiento del Bluetooth  													   //
	//																														   //
	// ========================================================================================================================//
	public void startingService(){
	    btAdapter = BluetoothAdapter.getDefaultAdapter();
	    // Throws if no device address has been saved under devicePaired.
	    btDevice = btAdapter.getRemoteDevice(MyOptions.getString("devicePaired", null));
	    backgroundConection = new Runnable() {
	    	public void run() {
	    		try {
	    			startDevice();
	    		} catch (IOException e) {
	    			Log.i("myDebug", "DataLiveService Fallo StartDevice(IOEXception)" + e.toString());
	    			e.printStackTrace();
	    		}catch (InterruptedException e){
	    			Log.i("myDebug", "DataLiveService Fallo StartDevice(InterruptedException)" + e.toString());
					e.printStackTrace();
				} 
	    	};
	    };
	     
	    // Bluetooth connect and the OBD loop block, so they run off the main thread.
	    Thread thread =  new Thread(null, backgroundConection);
	    thread.start();
	}
	
	
	 private void sendBroadcast() {
	        Intent new_intent = new Intent();
	        new_intent.setAction(ACTION_STRING_ACTIVITY);
	        sendBroadcast(new_intent);
	    }
	 
	
	public void endingService(){
		Log.i("myDebug", "DataLiveService endingService");
		
		try {
			// Setting stop first ends every polling loop in the worker thread; btSocket is null if
			// createRfcommSocketToServiceRecord failed or has not run yet.
			stop = true;
			if (btSocket != null)
				btSocket.close();
			if (AccelerometerManager.isListening())
				AccelerometerManager.stopListening ();
			} catch (IOException e) {
					Log.i("myDebug", "DataLiveService Fallo(IOException) en el onDestroy: " + e.toString());
					e.printStackTrace();
			}
    	
    	//Detener el serviceBluetooth, tambien llamara al onDestroy del service
    	stopSelf();
    	
	}
	
	// ========================================================================================================================
	// LAYOUT
	// ========================================================================================================================
	private void generateLayout(){
		LinearLayout parentLinear = (LinearLayout) ACTIVIDAD.findViewById(R.id.linearParent);
		parentLinear.removeAllViewsInLayout();
		
		//Comprobar que se han seleccionado sensores
		if (!sensorsSelected[0].equals("")){
			
			// Se crea una fila (nombre, progressbar, valor y unidad) por cada sensor seleccionado
			for (String sensor : sensorsSelected){
				LinearLayout l1 = new LinearLayout(ACTIVIDAD);
				l1.setOrientation(LinearLayout.VERTICAL);
				parentLinear.addView(l1);
				
				// Nombre del sensor
				TextView t1 = new TextView(ACTIVIDAD);
				t1.setTextColor(Color.WHITE);
				t1.setPadding(0, 5, 0, 0);
				if (sensor.equals("010D")){
					t1.setText("Speed");
					isSpeedSelected = true;
				}else if (sensor.equals("0111")){
					t1.setText("Throttle position");
				}else if (sensor.equals("010C")){
					t1.setText("rpm");
				}else if (sensor.equals("0106")){
					t1.setText("Short Term Fuel Trim");
				}else if (sensor.equals("0107")){
					t1.setText("Long Term Fuel Trim");
				}else if (sensor.equals("0105")){
					t1.setText("engineCoolantTemperature");
				}else if (sensor.equals("0133")){
					t1.setText("barometricPressure");
				}else if (sensor.equals("0146")){
					t1.setText("ambientAirTemperature");
				}else if (sensor.equals("010F")){
					t1.setText("intakeAirTemperature");
				}else if (sensor.equals("010B")){
					t1.setText("intakeMainfoldAbsolutePressure");
				}else if (sensor.equals("011F")){
					t1.setText("runTimeSinceEngineStart");
				}
				l1.addView(t1);
				
				LinearLayout l2 = new LinearLayout(ACTIVIDAD);
				l2.setOrientation(LinearLayout.HORIZONTAL);
				l1.addView(l2);
				
				// El sensor de tiempo desde arranque no lleva progressbar ni unidad
				TextView TVMeasures = null;
				if (!sensor.equals("011F")){
					ProgressBar p = new ProgressBar(ACTIVIDAD, null, android.R.attr.progressBarStyleHorizontal);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(170, ViewGroup.LayoutParams.WRAP_CONTENT);
					p.setLayoutParams(params);
					TVMeasures = new TextView(ACTIVIDAD);
					TVMeasures.setTextColor(Color.WHITE);
					TVMeasures.setPadding(3, 0, 0, 0);
					if (sensor.equals("010D")){
						// Each bar's maximum follows the range of its sensor's decoded value;
						// integer parsing in the handler assumes whole numbers.
						p.setMax(255);
						TVMeasures.setText("Km/h");
					}else if (sensor.equals("0111")){
						p.setMax(100);
						TVMeasures.setText("%");
					}else if (sensor.equals("010C")){
						p.setMax(10000);
						TVMeasures.setText("RPM");
					}else if (sensor.equals("0107")){
						p.setMax(100);
						TVMeasures.setText("%");
					}else if (sensor.equals("0106")){
						p.setMax(100);
						TVMeasures.setText("%");
					}else if (sensor.equals("0105")){
						p.setMax(215);
						TVMeasures.setText("\u00b0C");
					}else if (sensor.equals("0133")){
						p.setMax(255);
						TVMeasures.setText("kPa");
					}else if (sensor.equals("0146")){
						p.setMax(215);
						TVMeasures.setText("\u00b0C");
					}else if (sensor.equals("010F")){
						p.setMax(215);
						TVMeasures.setText("\u00b0C");
					}else if (sensor.equals("010B")){
						p.setMax(255);
						TVMeasures.setText("kPa");
					}
					l2.addView(p);
					progressBarArrayList.add(p);
				}
				
				// TextView donde se mostrara el valor del sensor
				TextView t = new TextView(ACTIVIDAD);
				t.setTextColor(Color.WHITE);
				t.setPadding(10, 0, 0, 0);
				textViewsArrayList.add(t);
				l2.addView(t);
				if (TVMeasures != null){
					l2.addView(TVMeasures);
				}
			}
			
			// Si se ha seleccionado la velocidad se muestra la barra de deceleracion/aceleracion
			if (isSpeedSelected == true){
				LinearLayout llAccelerationDescription = new LinearLayout(ACTIVIDAD);
				llAccelerationDescription.setOrientation(LinearLayout.VERTICAL);
				parentLinear.addView(llAccelerationDescription);
				
				TextView tvAccelerationDescription = new TextView(ACTIVIDAD);
				tvAccelerationDescription.setTextColor(Color.WHITE);
				tvAccelerationDescription.setPadding(0, 5, 0, 0);
				tvAccelerationDescription.setText("Deceleration/Acceleration");
				llAccelerationDescription.addView(tvAccelerationDescription);
				
				LinearLayout llProgressAcceleration = new LinearLayout(ACTIVIDAD);
				llProgressAcceleration.setOrientation(LinearLayout.HORIZONTAL);
				llAccelerationDescription.addView(llProgressAcceleration);
				
				tvDeceleration = new TextView(ACTIVIDAD);
				tvDeceleration.setTextColor(Color.WHITE);
				tvDeceleration.setText("0.00");
				tvDeceleration.setPadding(0, 0, 5, 0);
				llProgressAcceleration.addView(tvDeceleration);
				
				pbDeceleration = new ProgressBarReverse(ACTIVIDAD, null, android.R.attr.progressBarStyleHorizontal);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(60, ViewGroup.LayoutParams.WRAP_CONTENT);
				pbDeceleration.setLayoutParams(params);
				// Both acceleration bars share params at 60 px wide and a range of 0 to 30.
				pbDeceleration.setMax(30);
				llProgressAcceleration.addView(pbDeceleration);
				
				TextView tvCenter = new TextView(ACTIVIDAD);
				tvCenter.setTextColor(Color.WHITE);
				tvCenter.setText("0");
				tvCenter.setPadding(5, 0, 0, 0);
				llProgressAcceleration.addView(tvCenter);
				
				pbAcceleration = new ProgressBar(ACTIVIDAD, null, android.R.attr.progressBarStyleHorizontal);
				pbAcceleration.setLayoutParams(params);
				pbAcceleration.setMax(30);
				pbAcceleration.setPadding(5, 0, 0, 0);
				llProgressAcceleration.addView(pbAcceleration);
				
				tvAcceleration = new TextView(ACTIVIDAD);
				tvAcceleration.setTextColor(Color.WHITE);
				tvAcceleration.setPadding(5, 0, 0, 0);
				tvAcceleration.setText("0.00");
				llProgressAcceleration.addView(tvAcceleration);
			}
		}
	}
	
	public boolean ConnectWithOBD(){
		 boolean connectedDevice = false;
		 try { 	
			// The serial port profile UUID used by RFCOMM adapters.
			btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			Log.i("myDebug", " DataLiveService createRfcommSocketToServiceRecord");
			btSocket.connect();
			Log.i("myDebug", " DataLiveService connect");
			in = btSocket.getInputStream();
			out = btSocket.getOutputStream();
			connectedDevice = true;
		 }catch(IOException e1){
			 Log.i("myDebug", " DataLiveService IOException -->" + e1);
		 }
		 return connectedDevice;
	}
	
	private void startDevice() throws IOException, InterruptedException {
		// Initialization steps must run in this order: reset, echo and other settings,
		// identification, automatic protocol search, then protocol report.
		if (ConnectWithOBD() == true){
			//Reseteo el dispositivo
			resetDevice();  
		 
			// Configurar dispositivo
			configureDevice(); 
	
			//Muestra las particularidades del dispositivo
			displayDevice(); 
			
			//Busca protocolo
			searchProtocol(); 
		
			//Muestra protocolo correspondiente
			protocolSelected(); 
		
			// Intent para mandar informacion a la actividad
			sendBroadcast();
		
			//Espero un tiempo
			Thread.sleep(2000);
			
			//Consulta los PIDs soportados por la ECU
			runCode(new pidsECUSuppots());
			getVIN();
			
			//Espero un tiempo
			Thread.sleep(2000);
		
			// Se inicializa el ArrayList que contendrá los DTCs
			arrayListDTCs = new ArrayList<String>();
		
			// Se lanza undthread para el acelerometer
			Runnable backgroundAccelerometer = new Runnable() {
	    		public void run() {
					// Se activa el accelerometro
					AccelerometerManager.startListening(DataLiveService.this);
				};
			};
		
			Thread threadAccelerometer =  new Thread(null, backgroundAccelerometer);
			threadAccelerometer.start();
		
			// Se empieza todo lo relacionado con el DataLive
			getDataLive();
			
			Log.i("myDebug", "startDevice Comienza el dataLive");
		}else{
			endingService();
			Log.i("myDebug", "startDevice NO OK fin startDevice()");
		}
	}
	
	private void resetDevice() throws InterruptedException{
		 Log.i("myDebug", "resetDevice");
		 String res;
		 // Retries ATZ every 2 s until the reply identifies the interpreter or the service stops.
		 while (stop != true){
			res = runATCommands(new OBDCode("ATZ"));
			if ((res!= null) && (res.replace(" ", "").contains("ELM"))){
				break;
			}else{
				Thread.sleep(2000);
			}    			
    	}
    }
	 private void configureDevice() throws InterruptedException{
		 Log.i("myDebug", "configureDevice");
		 String res;
		 // Each setting is retried every 2 s until the adapter answers OK.
		 String[] configuraciones = {"ATE0","ATM0","ATAT0","ATST11"};
				 for (String command : configuraciones){
		    		while(stop != true){
		    			res = runATCommands(new OBDCode(command));
		    			if ((res!= null) && (res.replace(" ", "").contains("OK"))){
		    				break;
		    			}else{
		    				Thread.sleep(2000);
		    			}    			
		    		}
				 }
	 }
	 private void displayDevice() throws InterruptedException{
		 Log.i("myDebug", "displayDevice");
		 String res = "";
		 String[] textToShow;
		 while(stop != true){
			 res = runATCommands(new OBDCode("ATI"));
			 if ((res!= null) && (res.contains("ELM"))){
    			break;
    		}else{
    			Thread.sleep(2000);
    		}
		 }
		 // Only the first line of the ATI reply is kept; if stop ended the loop early, res may
		 // still be null and nothing is kept.
		 if (res != null){
			 textToShow = res.split("\r");
			 shareDataSingleton.setOBDInterpreter(textToShow[0]);
		 }
	 }
	 
	 private void searchProtocol() throws InterruptedException{
		 Log.i("myDebug", "searchProtocol");
		 String res;
		 while(stop != true){
			 res = runATCommands(new OBDCode("ATSP0"));
			 if ((res!= null) && (res.replace(" ", "").contains("OK"))){
					break;
			 }else{
					Thread.sleep(2000);
			 }
		 }
	 }
	 
	 private void protocolSelected() throws InterruptedException{
		 Log.i("myDebug", "protocolSelected");
		 String resultProtocols = "";
		 // Any non-null reply is accepted; the result is not stored.
		 while(stop != true){
			 resultProtocols = runATCommands(new OBDCode("ATDP"));
			 if (resultProtocols!= null){
				 break;
			 }else{
				 Thread.sleep(1500);
			 }
		 }
	}
	 
	/**
	 * Ejecuta un comando concreto del OBD
	 * 
	 * @param code <=> OBDCode al cual queremos ejecutar
	 * @return String que es el valor formateado 
	 * @throws InterruptedException 
	 */
	public String runATCommands(OBDCode code) throws InterruptedException {
		Log.i("myDebug", "runATCommands");
		code.setInputStream(in);
		code.setOutputStream(out);
		code.start();
		int nVeces = 0;
		
		while (stop != true){
			code.join(300);
			if (!code.isAlive()){
				break;
			}
			// Each pass waits up to 300 ms, so the command gets 22 passes (roughly 6.6 s)
			// before it is given up on and null is returned.
			if (nVeces++ > 20){
				break;
			}	
		}
		// Only a command still running after the 22nd pass (nVeces is then 22) is reported as
		// null; one that ended on that pass (nVeces 21) keeps its reply.
		if(nVeces > 21){
			return null;
		}else{
			return code.formatResultATcommands();
		}
	}
	
	private void getVIN() throws InterruptedException {
		String res = runCode(new vin()).replace(" ", "");
		shareDataSingleton.setVehicleId(res);
	}
	
	private void getFuelEconomyMap() throws InterruptedException {
		String res = runCode(new vin()).replace(" ", "");
		shareDataSingleton.setFuelEconomyMap(res);
	}
	
	private void getFuelEconomy() throws InterruptedException {
		String res = runCode(new vin()).replace(" ", "");
		shareDataSingleton.setFuelEconomy(res);
	}
	 
	private void getDataLive(){
		 Log.i("myDebug", "getDataLive");
		 String valor;
		 Float finalSpeed;
		 // Each cycle reads DTCs, then every selected sensor in order, then posts one UI refresh
		 // to dataHandler.
		 while (stop != true){
			try {

				//Obtengo los DTCs sin consultar a la tabla
				dtcs d1 = new dtcs();
				d1.setInputStream(in);
				d1.setOutputStream(out);
				d1.start();
				
				//Ejecuto hasta que termina de ejecutarse el thread DTCs
				while (stop != true){
					// This waits without a timeout and ends only when the DTC command finishes or
					// stop is set.
					d1.join(150);
					if (!d1.isAlive()){
						break;
					}
				}
				
				//Rellenar el ArrayList de DTCs
				stringToArrayList(d1.formatResult());
								
				valor = null;
				// Se comprueba que se han seleccionado sensores
				if (!sensorsSelected[0].equals("")){
					
					//Ejecuto los comandos
					for (String sensor : sensorsSelected){
						if (sensor.equals("010D")){
							valor = runCode(new speed()).replace(" ", "");
							// NODATA is shown as "0", but a cycle without a speed leaves the
							// acceleration as it was.
							boolean speedRead = !valor.equals("NODATA");
							if (!speedRead){
								valor = "0";
							}
							shareDataSingleton.setSpeed(valor);
							
							// Se calcula la aceleracion/deceleracion
							if (speedRead){
								finalTimeOfSpeedrequest = SystemClock.elapsedRealtime();
								// The first sample measures from an initial time of 0, so the
								// interval covers the whole time since boot and the first
								// acceleration is close to zero.
								difTime = (finalTimeOfSpeedrequest - initialTimeOfSpeedrequest) / 1000.0F;
								// Converts km/h to m/s by dividing by 3.6; e.g. 72 km/h becomes 20
								// m/s.
								finalSpeed = (float) (Float.parseFloat(valor) / 3.6);
								// The speed difference over the interval, in m/s2; e.g. 36 to 54
								// km/h (10 to 15 m/s) over 2 s gives 5/2 = 2.5.
								acceleration = (finalSpeed - initialSpeed) / difTime;
								
								// Siempre ponemos los valores
								shareDataSingleton.setAcceleration(String.format("%.2f",acceleration).replace(",", "."));
								shareDataSingleton.setAccelCar(String.format("%.2f",acceleration).replace(",", "."));
								
								// Tratamiento de la deceleracion y accelCar
								shareDataSingleton.setDeceleration("0");
								// When negative, the acceleration field is reset to 0 and the
								// absolute value is stored as deceleration and as a signed
								// accelCar.
								if(acceleration < 0){
									shareDataSingleton.setAcceleration("0");
									shareDataSingleton.setDeceleration(String.format("%.2f",Math.abs(acceleration)).replace(",", "."));
									shareDataSingleton.setAccelCar("-" + String.format("%.2f",Math.abs(acceleration)).replace(",", "."));
									// Se obtiene la deceleracion máxima
									if (maxDeceleration < Math.abs(acceleration)){
										maxDeceleration = Math.abs(acceleration);
									}
								}
								// La velocidad anterior sera la final
								initialTimeOfSpeedrequest = finalTimeOfSpeedrequest;
								initialSpeed = finalSpeed;
							}
						}else if(sensor.equals("0111")){
							valor = runCode(new throttlePosition()).replace(" ", "");
							if (valor.equals("NODATA")){
								valor = "0";
							}
							shareDataSingleton.setThrottle(valor);
						}else if(sensor.equals("010C")){
							valor = runCode(new rpm()).replace(" ", "");
							if (valor.equals("NODATA")){
								valor = "0";
							}
							shareDataSingleton.setRpm(valor);
						}else{
							if (sensor.equals("0107")){
								valor = runCode(new longTermFuelTrim()).replace(" ", "");
							}else if (sensor.equals("0106")){
									valor = runCode(new shortTermFuelTrim()).replace(" ", "");
							}else if (sensor.equals("0105")){
								valor = runCode(new engineCoolantTemperature()).replace(" ", "");
							}else if (sensor.equals("0133")){
								valor = runCode(new barometricPressure()).replace(" ", "");
							}else if (sensor.equals("0146")){
								valor = runCode(new ambientAirTemperature()).replace(" ", "");
							}else if (sensor.equals("010F")){
								valor = runCode(new intakeAirTemperature()).replace(" ", "");
							}else if (sensor.equals("010B")){
								valor = runCode(new intakeMainfoldAbsolutePressure()).replace(" ", "");
							}else if (sensor.equals("011F")){
								valor = runCode(new runTimeSinceEngineStart()).replace(" ", "");
							}else{
								valor = "NODATA";
							}
						}
						// A code that matches no branch is shown as NODATA.
						HtSensorValues.put(sensor, valor);	
					}
				}	
				// Views may only be touched on the main thread, so the handler does the redraw.
				dataHandler.sendEmptyMessage(0);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
	 }
	
	/**
	 * Ejecuta un comando concreto del OBD
	 * 
	 * @param code <=> OBDCode al cual queremos ejecutar
	 * @return String que es el valor formateado 
	 * @throws InterruptedException 
	 */
	public String runCode(OBDCode code) throws InterruptedException {
		code.setInputStream(in);
		code.setOutputStream(out);
		code.start();
		// Waits with no timeout; only stop set to true ends the wait for a command that never
		// finishes, and formatResult is then called on an unfinished command.
		while (stop != true){
			code.join(150);
			if (!code.isAlive()){
				break;
			}
		}
		return code.formatResult();
	}
	
	private void stringToArrayList(String res){
		// Each line of the DTC reply becomes one entry; the list is cleared first so codes do not
		// pile up across cycles.
		String[] dtcs = res.split("\n");
		arrayListDTCs.clear();
		for(String dtc:dtcs){
			arrayListDTCs.add(dtc);
		}
		shareDataSingleton.setArrayListDTCs(arrayListDTCs);
	}
	
	// ========================================================================================================================
	// BROACAST RECEIVER
	// ========================================================================================================================
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver(){
	   @Override
	   public void onReceive(Context context, Intent intent) {
	   	Toast.makeText(getApplicationContext(),"received message in service..!", Toast.LENGTH_SHORT).show();
	    Log.d("Service","Sending broadcast to activity");
	   }
	};
	
	
	
	// ========================================================================================================================
	// HANDLER
	// ========================================================================================================================
	private Handler dataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			// Varibles para recórrer los ArrayList de TextView y Progressbars
			int contTextViews = 0;
			int contProgressBar = 0;
			TextView t;
			ProgressBar p;
		
			//Comprobar que se han seleccionado sensores
			if(!sensorsSelected[0].equals("")){  
			
				// Recorrer los sensores seleccionados para mostrarlos
				for(String sensor:sensorsSelected){
							
					// Obtener el TextView indicado para el sensor que se muestra
					t = textViewsArrayList.get(contTextViews);
					
					// Si NO es el sensor de tiempo desde arranque hay que chequear más cosas
					if(!sensor.equals("011F")){
						// Obtener la Progressbar indicado para el sensor que se muestra
						p = progressBarArrayList.get(contProgressBar);
								
						//Evitar fallo del valor null del hashtable
						if (HtSensorValues.get(sensor).equals("NODATA") == false){
							
							// PROGRESS BAR ESPECIALES PARA LOS VALORES CON NEGATIVOS
							if (sensor.equals("010F") || sensor.equals("0146") || sensor.equals("0105")){
								// Siempre ponemos +40 para poder representar los valores negativos
								p.setProgress(((HtSensorValues.get(sensor).equals("NODATA") == true)? 1:Integer.parseInt(HtSensorValues.get(sensor))) + 40);
							}else{
								//Evitar fallo del valor null del hashtable
								if (HtSensorValues.get(sensor).equals("NODATA") == false)
									p.setProgress(Integer.parseInt(HtSensorValues.get(sensor)));
							}
						}	
							
						// Pasar a la siguiente progressbar
						contProgressBar += 1;
					}
											
					// Obtener el TextValue para cada sensor y mostrarlo
					t.setText(HtSensorValues.get(sensor));
												
					// Pasar al siguiente textview
					contTextViews += 1;
				}	
				
			}
			if (isSpeedSelected == true){
					if (acceleration < 0){
						tvDeceleration.setText(String.format("%.2f",Math.abs(acceleration)).replace(",", "."));
						tvAcceleration.setText("0.00");
						// intValue truncates toward zero before abs, so a deceleration of 1.9
						// shows as progress 1; both bars cap at 30.
						pbDeceleration.setProgress(Math.abs(acceleration.intValue()));
						pbAcceleration.setProgress(0);
					}else{
						tvAcceleration.setText(String.format("%.2f",(acceleration)).replace(",", "."));
						tvDeceleration.setText("0.00");
						pbAcceleration.setProgress(Math.abs(acceleration.intValue()));
						pbDeceleration.setProgress(0);
					}
			}
		}
	};
	
	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		// La primera lectura de cada eje se toma como referencia
		if (minX == 0){
			minX = Math.abs(x);	
		}
		if (minY == 0){
			minY = Math.abs(y);	
		}
		if (minZ == 0){
			minZ = Math.abs(z);	
		}
		
		// Converts the difference from the first reading from m/s² to g by dividing by 9.81; e.g.
		// a change of 4.905 m/s² gives 0.50.
		float XinG = (float) (Math.abs(Math.abs(x) - minX) / 9.81);
		float YinG = (float) (Math.abs(Math.abs(y) - minY) / 9.81);
		float ZinG = (float) (Math.abs(Math.abs(z) - minZ) / 9.81);
		
		shareDataSingleton.setAccelMobilX(String.format("%.2f", XinG).replace(",","."));
		shareDataSingleton.setAccelMobilY(String.format("%.2f", YinG).replace(",","."));
		shareDataSingleton.setAccelMobilZ(String.format("%.2f", ZinG).replace(",","."));
		
		if (XinG > maxX){
			maxX = XinG;
		}
		if (YinG > maxY){
			maxY = YinG;
		}
		if (ZinG > maxZ){
			maxZ = ZinG;
		}
		
		// maxOfXYZ only grows, tracking the largest per-axis peak seen since the service was
		// created.
		if (Math.max(Math.max(maxX, maxY), maxZ) > maxOfXYZ){
			maxOfXYZ = Math.max(Math.max(maxX, maxY), maxZ);
		}
	}

}
