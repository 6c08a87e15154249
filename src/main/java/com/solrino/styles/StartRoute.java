/*
 * Drives the recording of one driving route. onCreate posts an ongoing notification, checks the
 * saved preferences and wires the buttons. onResume refreshes the Wi-Fi, GPS and Bluetooth icons,
 * starts the GPS service and schedules a retry loop that starts the OBDII service until it runs.
 * Start inserts a row in ds_fich_datos and starts a handler loop that copies the latest readings
 * from the shareData singleton into ds_datos num_samples times per second. Stop writes the end
 * time and elapsed time and opens SaveRoute. The Start handler, the sampler and GuardarRuta share
 * id_fich_datos, cont and mStartTime, and a broadcast with action ToActivity marks the OBDII link
 * as up.
 */
package com.solrino.styles;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class StartRoute extends Activity implements DialogInterface.OnClickListener
{
	//Handles
	private Handler mHandler = new Handler();
	/**
	 * Runs mCheckServiceOBD2, the loop that starts the OBDII service and checks it again every 10
	 * seconds.
	 */
	private Handler mHandlerOBD2 = new Handler();
	/**
	 * Runs mCheckHandlerBlink, which makes the Bluetooth icon blink while a connection is being
	 * tried.
	 */
	private Handler mHandlerBlink = new Handler();
	/**
	 * Holds the latest GPS, OBDII and accelerometer values, read as strings on each sampler run.
	 */
	private shareData shareDataSingleton;
	//Service Variables
	private Intent servicioOBDII = null;
	/**
	 * Stays null until onResume starts the GPS service, so that service is started at most once
	 * for each activity instance.
	 */
	private Intent servicioGPS = null;
	//Variables selected bluetooth + sensors in PreferencesApp
	private String selected = null;
	/**
	 * An empty preference splits to a one-element array holding "", which the code treats as "no
	 * sensor selected".
	 */
	private String[] sensorsSelected;
	//stopwatch
	public long mStartTime = 0;
	/**
	 * Default shared preferences, read again in onResume so that changes made in PreferencesApp
	 * take effect.
	 */
	SharedPreferences MyOptions;
	/**
	 * Each user of this helper opens its own database handle and closes it after use.
	 */
	public DataBase drivingStylesDB = new DataBase(this);
	private TextView hora_minutos;
	private BluetoothAdapter btAdapter;
	//tab Map > Location
	private TextView tabGPS_latitude, tabGPS_longitude;
	//local variables
	private String usuario, fichero;
	/**
	 * ROWID of the route row made by Start, used as the foreign key for every sample and by
	 * GuardarRuta to close the route.
	 */
	private long id_fich_datos; 
	/**
	 * Sequence number written as id_num for each sample; reset to 1 when a route starts.
	 */
	private int cont = 1;
	/**
	 * Latest readings as strings, each reset to "0" when its source is empty or "NODATA";
	 * num_samples is the number of samples per second and is parsed as the delay divisor.
	 */
	private String  rpm_ST = "0", speed_ST = "0" , throttle_ST = "0", accel_car = "0", accelMobil_x = "0",
					accelMobil_y = "0", accelMobil_z = "0", latitude = "0", longitude = "0", velGPS = "0", fuel_economy = "0"
					, fuel_economy_map = "0", VehicleId = "0",num_samples="2";
	/**
	 * Set by any failed preference check in onCreate; it triggers the warning sound and dialog.
	 */
	private boolean something_wrong = false;
	MediaPlayer mp = null;
	//Notification
	private Notification notApp = null;
	private NotificationManager mNotificationManager = null;
	/**
	 * Id of the single status-bar notification; onDestroy removes it with cancelAll.
	 */
	private static final int NOTIFICATION_ID = 1;
	//actionName to communicate with the service
	private static final String ACTION_STRING_SERVICE = "ToService";
	/**
	 * Action this activity listens for; any intent with it means the OBDII service is running.
	 */
	private static final String ACTION_STRING_ACTIVITY = "ToActivity";
	//Location Manager
	private LocationManager mlocationManager = null;
	/**
	 * Counts every run of the OBDII check since the activity was created; every fourth failed
	 * check asks the user whether to retry.
	 */
	private int numIntentosService = 0;
	/**
	 * Decides whether the OBDII loop starts the service again; set by the loop itself and by the
	 * retry dialog.
	 */
	private boolean continuar = false;
	/**
	 * Blink phase: true shows yellow on the next tick, false shows grey.
	 */
	private boolean blinkOn = true;
	/**
	 * Cleared when the user answers No to the retry dialog, after which onResume no longer
	 * schedules the OBDII loop.
	 */
	private boolean intentConnect = true;

	
	/*Called when the app starts*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    	
        // Layout, notification, preferences, receiver and checks are all set up here, before any
        // button can be pressed.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startroute);
        
        //Create a new notification
        String ns = Context.NOTIFICATION_SERVICE; 
        mNotificationManager = (NotificationManager) getSystemService(ns);
        
        //Icon Status Bar
        int icon = R.drawable.notification_icon;   
        CharSequence tickerText = "Driving Styles";      
        long when = System.currentTimeMillis();
        notApp = new Notification(icon, tickerText, when);        
        // The ongoing flag keeps the notification in the status bar until onDestroy cancels it.
        notApp.flags = Notification.FLAG_ONGOING_EVENT;
        
        //Notification Status Bar
        Context context = getApplicationContext();
        CharSequence contentTitle = "Driving Styles";
        CharSequence contentText = "Application is now running, press here to start.";
        Intent notificationIntent = new Intent(this, StartRoute.class);
        // Tapping the notification opens this same activity again.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notApp.setLatestEventInfo(context, contentTitle, contentText, contentIntent);     
        mNotificationManager.notify(NOTIFICATION_ID, notApp);
               
        //Create Service OBDII
        servicioOBDII = new Intent(this, DataLiveService.class);
        intentConnect = true;//Means first time does try connect if we not "runningService"
        
        //read preferences
        MyOptions = PreferenceManager.getDefaultSharedPreferences(this);
        
        //Instance Singleton to share the data
        shareDataSingleton = shareData.getInstance();
        // Registers this activity with the shared singleton so the data side can reach it.
        shareDataSingleton.setActivity(this);
    	
        //get the user + fichero
        usuario = MyOptions.getString("User", "No_user");
        // The file name prefix is the user value up to the first "@", so "abc@def" gives "abc"; a
        // value with no "@", such as "No_user", is used whole.
        fichero = usuario.split("@")[0];
        num_samples = MyOptions.getString("num_samples", "2");
    	
        //Buttons to create the activity
		final Button buttonStopRuta = (Button) findViewById(R.id.buttonStopRuta);
		final Button buttonStartRuta = (Button) findViewById(R.id.buttonStartRuta);
        final Button buttonLookMaps = (Button) findViewById(R.id.buttonLookMaps);
		final Button button_ver_graf = (Button) findViewById(R.id.button_ver_graf);
		final Button button_look_routes = (Button) findViewById(R.id.button_look_routes);
		// Only one of Start and Stop is enabled at a time; each listener swaps the two.
		buttonStartRuta.setEnabled(true);
		buttonStopRuta.setEnabled(false);
        
		//Text style with the label
		Typeface pirulen = Typeface.createFromAsset(getAssets(),"fonts/pirulen.ttf");
		TextView text_longitude = (TextView) findViewById(R.id.text_longitude);
		text_longitude.setTypeface(pirulen);
		tabGPS_longitude = (TextView) findViewById(R.id.tabGPS_longitude);
		tabGPS_longitude.setTypeface(pirulen);
		hora_minutos = (TextView) findViewById(R.id.hora_minutos);
		TextView text_latitude = (TextView) findViewById(R.id.text_latitude);
		text_latitude.setTypeface(pirulen);
		tabGPS_latitude = (TextView) findViewById(R.id.tabGPS_latitude);
		tabGPS_latitude.setTypeface(pirulen);
        
        //Selected bluetooth + sensors in PreferencesApp
        selected = MyOptions.getString("devicePaired",null);
        // The same read is repeated in onResume, because the user may change it in PreferencesApp.
        sensorsSelected =  MyOptions.getString("sensorsSelected","").split(ListPreferenceMultiSelect.SEPARATOR);
        
        //Register the receiver
		if (activityReceiver != null)
		{
			IntentFilter intentFilter = new IntentFilter(ACTION_STRING_ACTIVITY);
			// This receiver is unregistered in onDestroy.
			registerReceiver(activityReceiver, intentFilter);
		}
        
        //Refresh Variable Activity in the service
        GPSservice.ACTIVIDAD = this;
        DataLiveService.ACTIVIDAD = this;
        
        //Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	//Check values Options
    	//0.- Check user
    	String msgError = "";
    	// Each failed check sets something_wrong and adds its own line to msgError, so one dialog
    	// lists every problem found.
    	if (usuario.equals("No_user"))
    	{
    		something_wrong = true;
    		msgError = getResources().getString(R.string.dialogo_no_user_label);
    	}
    	//1.- Check Bluethooth
    	if (!MyOptions.getBoolean("checkboxBluetooth", false))
    	{
    		something_wrong = true;
    		msgError += "\n" +getResources().getString(R.string.dialogo_bluetooth_label);    		
    	}
    	//2.- Check Paired
    	if(selected == null)
		{
    		something_wrong = true;
    		msgError += "\n" + getResources().getString(R.string.dialogo_bluetooth_paired_label);   		
		}
    	//3.- Check Sensors selected
    	if(sensorsSelected[0].equals(""))
		{
    		something_wrong = true;
    		msgError += "\n" + getResources().getString(R.string.dialogo_sensors_label);
		}
    	//4.- check GPS Enabled
    	if (!MyOptions.getBoolean("checkboxGPS", false))
    	{
    		something_wrong = true;
    		msgError += "\n" + getResources().getString(R.string.dialogo_gps_label);    		
    	}
    	//Play sounds when some parameters are wrong
    	if(something_wrong && MyOptions.getBoolean("checkboxSound", true))
		{
			// The warning sound plays only when a check failed and the sound preference is not
			// off; the sound preference defaults to on.
			mp = MediaPlayer.create(this, R.raw.something_wrong);
			mp.start();
		}
    	
    	//Show a dialog if some parameters are wrong
		if(something_wrong == true)
		{
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
			dialogo1.setTitle(getResources().getString(R.string.something_wrong));
			dialogo1.setMessage(msgError);
					// The dialog cannot be dismissed by Back. Accept opens PreferencesApp to fix
					// the settings, and Cancel only closes the dialog.
					dialogo1.setCancelable(false);
					dialogo1.setPositiveButton(R.string.Acept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id)
				{
					Intent intent = new Intent(getBaseContext(), PreferencesApp.class);
					startActivity(intent);
				}
			});
			dialogo1.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialogo1, int id)
				{
				}
			});			
			dialogo1.show();
		}
    	//Check Accelerometer is available
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // A missing accelerometer only shows a toast; recording still works and the phone axes
        // come from shareData.
        boolean exist = (sensors.size() > 0);
        if(!exist)//Si no lo encuentra
        {
        	Toast.makeText(getBaseContext(), getString(R.string.Accelerometer_NotSupported), Toast.LENGTH_LONG).show();
        }
        
		//Button Start
		View.OnClickListener buttonListenerStart = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Every button plays its own sound first, using the same sound preference, which
				// defaults to true.
				if(MyOptions.getBoolean("checkboxSound", true))
				{
					mp = MediaPlayer.create(StartRoute.this, R.raw.start);
					mp.start();
				}
				buttonStartRuta.setEnabled(false);
				buttonStopRuta.setEnabled(true);
				// The insert and the following select run on handles from the same helper; the
				// newest ROWID is taken to be the row just inserted.
				SQLiteDatabase dbw = drivingStylesDB.getWritableDatabase();
				SQLiteDatabase db = drivingStylesDB.getReadableDatabase();
				fuel_economy = shareDataSingleton.getFuelEconomy(); 
				fuel_economy_map = shareDataSingleton.getFuelEconomyMap(); 
				VehicleId = shareDataSingleton.getVehicleId();
				// The date and time are split by position from "yyyy-MM-dd kk:mm:ss", a 24-hour
				// time (0-23 on every Android version). Characters
				// 0–9 are the date and 11 onward the time. Changing the pattern breaks these
				// offsets.
				String Fecha = (String) android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date());
				String fecha = Fecha.substring(0, 10);
				String hora_ini = Fecha.substring(11);
				String hora_fin = Fecha.substring(11);
				// A new route starts with actualizado 0, num_muestras 0 and hora_fin equal to
				// hora_ini; GuardarRuta later overwrites hora_fin and sets tiempo_total.
				String sql = "INSERT INTO ds_fich_datos (user, fichero, actualizado, fecha, hora_ini, hora_fin, num_muestras,fuel_economy,fuel_economy_map,vehicle_id,samples_sec) VALUES (?,?,0,?,?,?,0,?,?,?,?)";
				dbw.execSQL(sql, new Object[] {usuario, fichero, fecha, hora_ini, hora_fin, fuel_economy, fuel_economy_map, VehicleId, num_samples});
				// Takes the highest ROWID; if no row comes back, id_fich_datos stays 0.
				sql = "SELECT ROWID from ds_fich_datos order by ROWID DESC limit 1";
				Cursor c = db.rawQuery(sql, null);
				id_fich_datos = 0;
				if (c != null )
				{
					if  (c.moveToFirst())
					{
						id_fich_datos = c.getLong(0);
					}
					c.close();
				}
				// Renames the file to prefix plus ROWID, so prefix "abc" and ROWID 7 give "abc7".
				sql = "UPDATE ds_fich_datos SET fichero=? WHERE ROWID = "+id_fich_datos;
				dbw.execSQL(sql, new Object[] {fichero + id_fich_datos});
				dbw.close();
				// Resetting cont and mStartTime makes each route number its samples from 1 and
				// start its stopwatch at zero; the test that follows is therefore always true.
				cont = 1;
				mStartTime = 0;
				if(mStartTime==0)
				{
					mStartTime = System.currentTimeMillis();
					mHandler.removeCallbacks(mUpdateTimeTask);
					// Removing first keeps a second Start from running two sampler loops; the
					// first sample comes 100 ms later, and the task reschedules itself after that.
					mHandler.postDelayed(mUpdateTimeTask, 100);
				}
			}
		};
		//Listener Start
        buttonStartRuta.setOnClickListener(buttonListenerStart);
        
        //Button Stop
		View.OnClickListener buttonListenerStop = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(MyOptions.getBoolean("checkboxSound", true))
				{
					mp = MediaPlayer.create(StartRoute.this, R.raw.stop);
					mp.start();
				}
				buttonStartRuta.setEnabled(true);
				buttonStopRuta.setEnabled(false);
				// The click and the sampler both run on the main thread, so GuardarRuta reads the
				// last stopwatch text shown before the loop is removed.
				GuardarRuta();
				//Stop Clock
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
		};
		//Listener Stop
        buttonStopRuta.setOnClickListener(buttonListenerStop);
        
        //Button Look manage routes
		View.OnClickListener buttonManageRoutes = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(MyOptions.getBoolean("checkboxSound", true))
				{
					mp = MediaPlayer.create(StartRoute.this, R.raw.see_routes);
					mp.start();
				}
				// Opens the route list; in onResume this button is enabled only when ds_fich_datos
				// has rows.
				Intent intent = new Intent(getBaseContext(), LookRoutes.class);
				startActivity(intent);
			}
		};
		//Listener Look manage routes
		button_look_routes.setOnClickListener(buttonManageRoutes);
        
        //Button see graphic live
		View.OnClickListener buttonGraficLive = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(MyOptions.getBoolean("checkboxSound", true))
				{
					mp = MediaPlayer.create(StartRoute.this, R.raw.see_graphs);
					mp.start();
				}
				Intent intent = new Intent(getBaseContext(), TabMainPlotLive.class);
				startActivity(intent);
			}
		};
		//Listener see graphic live
		button_ver_graf.setOnClickListener(buttonGraficLive);
        
		//Button see map live
		View.OnClickListener buttonLookMapsListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(MyOptions.getBoolean("checkboxSound", true))
				{
					mp = MediaPlayer.create(StartRoute.this, R.raw.map);
					mp.start();
				}
				// Opens the live map; in onResume this button is enabled only when GPS is on in
				// both the preferences and the system.
				Intent intent = new Intent(getBaseContext(), map.class);
				startActivity(intent);
			}
		};
		//Listener see map live
		buttonLookMaps.setOnClickListener(buttonLookMapsListener);   
    }
    
	/*Call once the activity creation is complete*/
    protected void onResume()
    {
    	// Runs on every return to this activity, for example from PreferencesApp, so icons,
    	// buttons and services follow the current settings.
    	super.onResume();
    	Log.i("myDebug" ,"StartRoute onResume()");
    	Button button_look_routes = (Button) findViewById(R.id.button_look_routes);
    	Button buttonLookMaps = (Button) findViewById(R.id.buttonLookMaps);
    	
    	SQLiteDatabase db = drivingStylesDB.getReadableDatabase();
    	// The rows are only counted, to decide whether the route list button is enabled.
    	Cursor cursorRutas = db.rawQuery("SELECT * FROM ds_fich_datos WHERE 1=1", null);    	
    	if(cursorRutas.getCount() == 0)
    	{
    		button_look_routes.setEnabled(false);
    	}
    	else
    	{
    		button_look_routes.setEnabled(true);
    	}
    	cursorRutas.close();
    	db.close();
    	//Check connection wifi
		//-----------------------------------------------------------------
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A null BSSID means no access point is connected, shown with the grey Wi-Fi icon.
		if(wifiInfo.getBSSID() == null)
		{
			ImageView img_wifi_ico = (ImageView) findViewById(R.id.wifi_ico);
			img_wifi_ico.setImageResource(R.drawable.wifi_ico_grey);
		}
		else
		{
			ImageView img_wifi_ico = (ImageView) findViewById(R.id.wifi_ico);
			img_wifi_ico.setImageResource(R.drawable.wifi_ico_green);
		}
		
		//Start GPS
		if(MyOptions.getBoolean("checkboxGPS", false)&& servicioGPS == null) 
		{
			servicioGPS = new Intent(this, GPSservice.class);	    
			// startService returns null when the service cannot be found; in that case only a
			// toast is shown.
			if ( startService(servicioGPS) == null)
			{
				Toast.makeText(this, getString(R.string.gps_signal_not_start),
        		Toast.LENGTH_LONG).show();
			}
		}
		//Change image GPS before is available
		if (!MyOptions.getBoolean("checkboxGPS", false))
		{
			ImageView img_gps_ico = (ImageView) findViewById(R.id.gps_ico);
			img_gps_ico.setImageResource(R.drawable.gps_ico_grey);
			buttonLookMaps.setEnabled(false);
		}
		else
		{
			if(isGPSEnabled())
			{
				ImageView img_gps_ico = (ImageView) findViewById(R.id.gps_ico);
				img_gps_ico.setImageResource(R.drawable.gps_ico_green);
				buttonLookMaps.setEnabled(true);
			}
			else
			{
				ImageView img_gps_ico = (ImageView) findViewById(R.id.gps_ico);
				img_gps_ico.setImageResource(R.drawable.gps_ico_grey);
				buttonLookMaps.setEnabled(false);
			}
		}
		
		// servicioOBDII is set in onCreate, so the OBDII service is stopped whenever the Bluetooth
		// preference is off.
		if (!MyOptions.getBoolean("checkboxBluetooth", false) && servicioOBDII != null)
		{
			stopService(servicioOBDII);
			Toast.makeText(this, "No Bluetooth, Stopping OBDII" ,
	        Toast.LENGTH_LONG).show();
		}
		
		// Bluetooth
    	//Selected bluetooth + sensors
    	selected = MyOptions.getString("devicePaired",null);
    	sensorsSelected =  MyOptions.getString("sensorsSelected","").split(ListPreferenceMultiSelect.SEPARATOR);

		//To start Service
		ImageView img_bluethooth_ico = (ImageView) findViewById(R.id.bluethooth_ico);
		// Yellow is the neutral state; it changes to grey for no usable adapter or to green for a
		// running service.
		img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_yellow);
		if(btAdapter == null || !btAdapter.isEnabled())
    	{
			Log.i("myDebug" ,"!btAdapter.isEnabled");
			img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_grey);
			Toast.makeText(this, "No Bluetooth Adapter" , Toast.LENGTH_LONG).show();
    	}
		else
		{
			// The OBDII service is tried only when both a paired device and at least one sensor
			// are configured.
			if(selected!=null && !sensorsSelected[0].equals(""))
			{
				Log.i("myDebug" ,"StartRoute startService(servicioOBDII)");
				// A service that is already running only turns the icon green; no retry loop is
				// scheduled.
				if(isMyServiceRunning())
				{
					Log.i("myDebug" ,"StartRoute isMyServiceRunning true");
					img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_green);
				}
				else
				{
					// After the user has refused a retry, returning to the activity no longer
					// tries to connect.
					if(intentConnect==true)
					{
						// The first check runs 100 ms after resume and then repeats through
						// mCheckServiceOBD2 itself; a loop already running is replaced.
						mHandlerOBD2.removeCallbacks(mCheckServiceOBD2);
						mHandlerOBD2.postDelayed(mCheckServiceOBD2,100);
					}
				}
			}
			else
			{
				img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_yellow);
				Toast.makeText(this, "No paired Bluetooth, or no sensor selected" , Toast.LENGTH_LONG).show();
			}	
		}

    }
    
    /*Called when the app is destroyed*/
	protected void onDestroy()
	{
		// Both services are stopped with the activity, as are sampling, the connection retries and
		// the blinking. The ongoing notification is cleared and the receiver registered in
		// onCreate is unregistered.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandlerOBD2.removeCallbacks(mCheckServiceOBD2);
		mHandlerBlink.removeCallbacks(mCheckHandlerBlink);
		if (servicioOBDII != null)
		{
			stopService(servicioOBDII);
		}
		if (servicioGPS != null)
		{
			stopService(servicioGPS);
		}
		mNotificationManager.cancelAll();
		unregisterReceiver(activityReceiver);
		finish();
		super.onDestroy();
	}	
	
	/*Send an intent to the service*/
    private void sendBroadcast()
    {
    	// Sends a bare intent with the ToService action and no extras.
    	Intent new_intent = new Intent();
        new_intent.setAction(ACTION_STRING_SERVICE);
        sendBroadcast(new_intent);
    }
    /*Check if the service is running*/
    private boolean isMyServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on the list; the service is found by comparing the full
        // class name of DataLiveService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if ("com.solrino.styles.DataLiveService".equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
	/*Receiver that receives the intents from the service*/
	private BroadcastReceiver activityReceiver = new BroadcastReceiver() 
	{
        // Any intent with the ToActivity action counts as "OBDII running", whatever its extras, so
        // the blinking stops and the icon turns green.
        public void onReceive(Context context, Intent intent)
        {
        	Toast.makeText(getApplicationContext(), "OBDII Running" , Toast.LENGTH_SHORT).show();
    		mHandlerBlink.removeCallbacks(mCheckHandlerBlink);
    		ImageView img_bluethooth_ico = (ImageView) findViewById(R.id.bluethooth_ico);
    		img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_green);
        }
    };
	/**
	 * Alternates the Bluetooth icon between yellow and grey every 500 ms until the receiver, a No
	 * answer or onDestroy removes it.
	 */
	private Runnable mCheckHandlerBlink = new Runnable()
	{
        public void run()
        {
    		ImageView img_bluethooth_ico = (ImageView) findViewById(R.id.bluethooth_ico);
    		if(blinkOn == true)
    		{
    			img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_yellow);
    		}
    		else
    		{
    			img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_grey);
    		}
    		blinkOn = !blinkOn;
    		mHandlerBlink.postDelayed(mCheckHandlerBlink, 500);
        }
    };
    /*Check if the service is running OBD2*/
    private Runnable mCheckServiceOBD2 = new Runnable()
    {
        public void run()
        {
        	// The counter is never reset, so dialogs come at checks 4, 8, 12 and so on.
        	numIntentosService ++;
        	// When the service is found running, nothing is rescheduled and the loop ends quietly.
        	if(isMyServiceRunning()==false)
        	{	
        		// With a 10 s delay between checks, every fourth failed check (about 40 s) shows
        		// the retry dialog; the other checks set continuar and retry at once.
        		if(numIntentosService % 4 == 0)//40 seconds
        		{
    	       		// show() does not wait for an answer, so on check 4 continuar still holds true
    	       		// from check 3 and the loop retries anyway; answering No later removes the
    	       		// pending check and the blinking.
    	       		new AlertDialog.Builder(StartRoute.this)
		       		.setTitle(getResources().getString(R.string.something_wrong))
		    		.setMessage("OBDII connection failed. Do you want to retry?")
		    		.setCancelable(false)
		    		.setPositiveButton(R.string.Yes,
		    				          new DialogInterface.OnClickListener()
		    				          {
		    				              public void onClick(DialogInterface dialogo1, int id)
		    				              {
		    				            	  continuar=true;
		    				              }
		    				           })
		    	    .setNegativeButton(R.string.No,
		    	    		          new DialogInterface.OnClickListener()
		    	    		          {
		    	    		              public void onClick(DialogInterface dialogo1, int id)
		    	    		              {
		    	    		            	  continuar=false;
		    	    		            	  mHandlerOBD2.removeCallbacks(mCheckServiceOBD2);
		    	    		            	  mHandlerBlink.removeCallbacks(mCheckHandlerBlink);
		    	    		        		  ImageView img_bluethooth_ico = (ImageView) findViewById(R.id.bluethooth_ico);
		    	    		          		  img_bluethooth_ico.setImageResource(R.drawable.bluethooth_ico_yellow);
		    	    		          		  intentConnect = false;
		    	    		              }    				              
		    	    		           })
		            .show();
        		}
        		else
        		{
        			continuar = true;
        		}
        		if(continuar)
        		{
        			startService(servicioOBDII);
        	       	Log.i("myDebug" ,"StartRoute StartRoute isMyServiceRunning false");
        	   		// Reposts this same runnable, so the next check runs 10 s after this one.
        	   		mHandlerOBD2.postDelayed(this, 10000);
        			//start blinking
            		mHandlerBlink.removeCallbacks(mCheckHandlerBlink);
        	   		// Blinking restarts with each attempt, 100 ms from now.
        	   		mHandlerBlink.postDelayed(mCheckHandlerBlink, 100);
        		}
        	}
        }
     };
	/*Update the stopwatch*/
	private Runnable mUpdateTimeTask = new Runnable()
	{
		// The stopwatch is mm:ss from mStartTime; 754300 ms gives 754 s, which is 12 min 34 s,
		// shown as "12:34", and 65000 ms shows "01:05". Minutes keep growing past 99.
		public void run()
		{
			final long start = mStartTime;
			long millis = System.currentTimeMillis() - start;
			int seconds = (int) (millis / 1000);
			final int minutes = seconds / 60;
			seconds = seconds % 60;
			String delante = "";
			if ( minutes < 10)
			{
				delante = "0";
			}
			if ( seconds < 10)
			{
				hora_minutos.setText(delante + minutes + ":0" + seconds);
			}
			else
			{
				hora_minutos.setText(delante + minutes + ":" + seconds);
			}
			//Get the date and the hour
			SQLiteDatabase dbw = drivingStylesDB.getWritableDatabase();
			String hora= (String) android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date());
			// Keeps only the time of day, such as "14:03:27", stored as tiempo next to the elapsed
			// millis.
			hora = hora.substring(11);
			//Get the GPS data
			velGPS = shareDataSingleton.getVelGPS();
			// An empty or "NODATA" value is stored as "0"; the same rule is used for every reading
			// below.
			if(velGPS.equals(null) || velGPS.equals("") || velGPS.equals("NODATA"))
			{
				velGPS = "0";
			}
			longitude = shareDataSingleton.getLongitud();
			if(longitude.equals(null) || longitude.equals("") || longitude.equals("NODATA"))
			{
				longitude = "0";
			}
			latitude = shareDataSingleton.getLatitud();
			if(latitude.equals(null) || latitude.equals("") || latitude.equals("NODATA"))
			{
				latitude = "0";
			}
			//Get the data OBDII
			rpm_ST = shareDataSingleton.getRpm();
			if(rpm_ST.equals(null) || rpm_ST.equals("") || rpm_ST.equals("NODATA"))
			{
				rpm_ST = "0";
			}
			speed_ST = shareDataSingleton.getSpeed();
			if(speed_ST.equals(null) || speed_ST.equals("") || speed_ST.equals("NODATA"))
			{
				speed_ST = "0";
			}
			throttle_ST = shareDataSingleton.getThrottle();
			if(throttle_ST.equals(null) || throttle_ST.equals("") || throttle_ST.equals("NODATA"))
			{
				throttle_ST = "0";
			}
			accel_car = shareDataSingleton.getAccelCar();
			if(accel_car.equals(null) || accel_car.equals("") || accel_car.equals("NODATA"))
			{
				accel_car = "0";
			}
			//Get the data from accelerometer
			accelMobil_x = shareDataSingleton.getAccelMobilX();
			if(accelMobil_x.equals(null) || accelMobil_x.equals("") || accelMobil_x.equals("NODATA"))
			{
				accelMobil_x = "0";
			}
			accelMobil_y = shareDataSingleton.getAccelMobilY();
			if(accelMobil_y.equals(null) || accelMobil_y.equals("") || accelMobil_y.equals("NODATA"))
			{
				accelMobil_y = "0";
			}
			accelMobil_z = shareDataSingleton.getAccelMobilZ();
			if(accelMobil_z.equals(null) || accelMobil_z.equals("") || accelMobil_z.equals("NODATA"))
			{
				accelMobil_z = "0";
			}			
			//Save data in the database
			String sql = "INSERT INTO ds_datos ( id_num, id_fich_datos, tiempo,millis,velGPS,rpm,speed,throttle,accel_mobil_x,accel_mobil_y,accel_mobil_z,accel_car,Lat, Lng) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// One ds_datos row per run, linked to the current route by id_fich_datos and numbered
			// by cont.
			dbw.execSQL(sql, new Object[] {cont, id_fich_datos, hora, millis, velGPS, rpm_ST, speed_ST, throttle_ST, accelMobil_x, accelMobil_y, accelMobil_z, accel_car, latitude, longitude});		
			cont ++;
			dbw.close();
			// Integer division sets the rate, so num_samples "2" waits 500 ms and "3" waits 333
			// ms; "0" throws ArithmeticException and a non-number throws NumberFormatException.
			// The wait is counted after the insert, so the real interval is a bit longer.
			mHandler.postDelayed(this, 1000/Integer.parseInt(num_samples));
		}
	};	
	
	/**
	 * Closes the current route by writing the end time and the shown stopwatch text as
	 * tiempo_total to its row, then opens SaveRoute with the route id as the long extra
	 * "var_id_fich_datos".
	 */
	protected void GuardarRuta()
	{
		String hora_fin= (String) android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date());
		hora_fin = hora_fin.substring(11);
		SQLiteDatabase dbw = drivingStylesDB.getWritableDatabase();
		String t_total = hora_minutos.getText().toString();
		String sql = "UPDATE ds_fich_datos SET hora_fin=? , tiempo_total =? WHERE ROWID = "+id_fich_datos;
		dbw.execSQL(sql, new Object[] {hora_fin, t_total});
		dbw.close();
		Intent intent = new Intent(getBaseContext(), SaveRoute.class);
		intent.putExtra("var_id_fich_datos", id_fich_datos);
		startActivity(intent);
	}
	/**
	 * Reports the system GPS provider state, separate from the checkboxGPS preference; it also
	 * stores the LocationManager in mlocationManager.
	 */
	public boolean isGPSEnabled()
	{
        mlocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	/**
	 * Tests the paired device by opening an RFCOMM socket with a fixed service UUID and closing it
	 * at once; returns true only if connect() succeeds. connect() blocks the calling thread, only
	 * IOException is caught, and getRemoteDevice throws IllegalArgumentException when devicePaired
	 * is null or not a valid Bluetooth address.
	 */
	public boolean isPosibleConnectWithOBD()
	{
		boolean connect = false;
		final String devPaired = MyOptions.getString("devicePaired",null);
		BluetoothDevice btDevice = btAdapter.getRemoteDevice(devPaired);
		Toast.makeText(getBaseContext(), btDevice.getName(), Toast.LENGTH_SHORT).show();
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothSocket btSocket = null;
        try
        {
			btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
			Log.i("myDebug" ," StartRoute createRfcommSocketToServiceRecord");
			btSocket.connect();	
			Log.i("myDebug" ," StartRoute connect");
			btSocket.close();
		    Log.i("myDebug" ," StartRoute close");
		    connect = true;
		} 
        catch (IOException e)//If throws an exception, you cannot connect
        {
        	connect = false;
        	Log.i("myDebug" ," StartRoute IOException");
		}
		return connect;
	}
	
	/**
	 * Required by the interface but does nothing; every dialog in this class uses its own
	 * listener.
	 */
	public void onClick(DialogInterface arg0, int arg1){}
	
		/*
		 * Crea el menu con la opcion para salir
		 */
		public boolean onCreateOptionsMenu(android.view.Menu menu)
		{
		    super.onCreateOptionsMenu(menu);
		    // The menu comes from R.menu.menu3; its items are handled in onOptionsItemSelected.
		    getMenuInflater().inflate(R.menu.menu3, menu);
		    return true;
		}
		/*
		 * Detecta el item seleccionado
		 * Si pulsa en Preferencias
		 * Lanza Intent a PreferencesApp para ajustar las opciones
		 * Si pulsa en Exit
		 * Salimos
		 * (non-Javadoc)
		 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			// Local return value for the menu handler, separate from the continuar field used by
			// the OBDII loop.
			boolean continuar = false;
			switch (item.getItemId())
			{
				//Menu principal
				case R.id.menu_rutas:
					Intent intent = new Intent(getBaseContext(), LookRoutes.class);
					startActivity(intent);
					continuar = true;
					break;

				case R.id.menu_config:
					Intent intent1 = new Intent(getBaseContext(), PreferencesApp.class);
					startActivity(intent1);
					continuar = true;
					break;

				case R.id.menu_exit:
					AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
					dialogo1.setTitle(getResources().getString(R.string.close_application_caption));
		       		dialogo1.setMessage(getResources().getString(R.string.close_application));
					dialogo1.setCancelable(false);
					dialogo1.setPositiveButton(R.string.Acept, new AlertDialog.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{	
							// finish() closes the activity, and onDestroy then stops both services
							// and removes the notification.
							finish();
					    }
					});
					dialogo1.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialogo1, int id) {
					      }
					   });					
					dialogo1.show();					
					continuar = true;
					break;

				default:
					// Items not handled here go to the base class, which decides the return value.
					continuar = super.onOptionsItemSelected(item);
					break;
			}
			return continuar;
		}
}
