/*
 * Keeps one process-wide store of the latest vehicle and phone readings, all held as strings, plus
 * the trouble-code list, its count and a list of activities. getInstance creates the store lazily.
 * createInstance is synchronized and checks again, so two threads racing through the first call
 * still build only one object. Other code writes values with the setters and reads them back
 * through the getters, as the live plots do once a second; apart from the code list, nothing here
 * is locked. Readings start at "0", statusMIL at "OFF", the interpreter and vehicle id empty, and
 * the count at 0.
 */
package com.solrino.styles;

import android.app.Activity;

import java.util.ArrayList;

public class shareData {
	
	//Data
	private String Latitud = "0";
	private String Longitud = "0";
	private String VelGPS = "0";
	private String Speed = "0";
	private String Rpm = "0";
	private String Acceleration = "0";
	private String Deceleration = "0";
	private String accelMobil_x = "0";
	private String accelMobil_y = "0";
	private String accelMobil_z = "0";
	private String accelCar = "0";
	private String Throttle = "0";
	private String longTermFuelTrim = "0";
	private String shortTermFuelTrim = "0";
	private String statusMIL = "0";
	private String fuel_economy_map = "0";
	private String fuel_economy = "0";
	private String OBDInterpreter = "";
	private String VehicleId = "";
	/**
	 * Set on its own; nothing here keeps it equal to the size of arrayListDTCs.
	 */
	private int numDTCs;
	/**
	 * Created once and never replaced, so it can serve as the lock for both of its accessors.
	 */
	private ArrayList<String> arrayListDTCs;
	
	/**
	 * Only grows: setActivity appends and nothing here removes, so the same activity can appear
	 * twice.
	 */
	private ArrayList<Activity> Activities;
	
    /**
     * Written only inside createInstance.
     */
    private static shareData INSTANCE = null;
    
    /**
     * Private so that getInstance is the only way to obtain the store.
     */
    private shareData(){
    	Latitud = "0";
    	Longitud = "0";
    	statusMIL = "OFF";
    	numDTCs = 0;
    	arrayListDTCs = new ArrayList<String>();
    	Activities = new ArrayList<Activity>();
    }
     
    private static synchronized void createInstance()
    {
        // Rechecked under the class lock because another thread may have created the instance
        // after the unlocked check.
        if (INSTANCE == null) 
        { 
            INSTANCE = new shareData();
        }
    }
 
    public static shareData getInstance() 
    { 
        // Unlocked fast path once the instance exists.
        if (INSTANCE == null) {
        	createInstance(); 
        }
        
        return INSTANCE;
    }
    
    public String getOBDInterpreter() { 
        return OBDInterpreter; 
    }   
    
    public void setOBDInterpreter( String OBDInterpreter ) { 
        this.OBDInterpreter = OBDInterpreter; 
    }
     
    public String getVehicleId() { 
        return VehicleId; 
    }   
    
    public void setVehicleId( String VehicleId ) { 
        this.VehicleId = VehicleId; 
    }
    
    public String getFuelEconomyMap() { 
        return fuel_economy_map; 
    }   
    
    public void setFuelEconomyMap( String fuel_economy_map ) { 
        this.fuel_economy_map = fuel_economy_map; 
    }
    
    public String getFuelEconomy() { 
        return fuel_economy; 
    }   
    
    public void setFuelEconomy( String fuel_economy ) { 
        this.fuel_economy = fuel_economy; 
    }
    
    public String getLatitud() { 
        return Latitud; 
    }   
    
    public void setLatitud( String Latitud ) { 
        this.Latitud = Latitud; 
    }
    
    public String getVelGPS() { 
        return VelGPS; 
    }   
    
    public void setVelGPS( String VelGPS ) { 
        this.VelGPS = VelGPS; 
    }
    
    /**
     * plotSpeedLive plots this value, so there it must be a number string, null, empty or NODATA.
     */
    public String getSpeed() { 
        return Speed; 
    }   
    
    public void setSpeed( String Speed ) { 
        this.Speed = Speed; 
    }
    
    public String getRpm() { 
        return Rpm; 
    }   
    
    public void setRpm( String Rpm ) { 
        this.Rpm = Rpm; 
    }
    
    public String getAcceleration() { 
        return Acceleration; 
    }   
    
    public void setAcceleration( String Acceleration ) { 
        this.Acceleration = Acceleration; 
    }
    
    public String getDeceleration() { 
        return Deceleration; 
    }   
    
    public void setDeceleration( String Deceleration ) { 
        this.Deceleration = Deceleration; 
    }
    
    public String getAccelMobilX() { 
        return accelMobil_x; 
    }   
    
    public void setAccelMobilX( String accelMobil_x ) { 
        this.accelMobil_x = accelMobil_x; 
    }
    
    public String getAccelMobilY() { 
        return accelMobil_y; 
    }   
    
    public void setAccelMobilY( String accelMobil_y ) { 
        this.accelMobil_y = accelMobil_y; 
    }
    
    public String getAccelMobilZ() { 
        return accelMobil_z; 
    }   
    
    public void setAccelMobilZ( String accelMobil_z ) { 
        this.accelMobil_z = accelMobil_z; 
    }
    
    public String getAccelCar() { 
        return accelCar; 
    }   
    
    public void setAccelCar( String accelCar ) { 
        this.accelCar = accelCar; 
    }
    
    public String getThrottle() { 
        return Throttle; 
    }   
    
    public void setThrottle( String Throttle ) { 
        this.Throttle = Throttle; 
    }
    
    public String getLongTermFuelTrim() { 
        return longTermFuelTrim; 
    }   
    
    public void setLongTermFuelTrim( String longTermFuelTrim ) { 
        this.longTermFuelTrim = longTermFuelTrim; 
    }   
    
    public String getShortTermFuelTrim() { 
        return shortTermFuelTrim; 
    }   
    
    public void setShortTermFuelTrim( String shortTermFuelTrim ) { 
        this.shortTermFuelTrim = shortTermFuelTrim; 
    }   
    
    public String getLongitud() { 
        return Longitud; 
    }   
    
    public void setLongitud( String Longitud ) { 
        this.Longitud = Longitud; 
    }
    
    public String getStatusMIL() { 
        return statusMIL; 
    }   
    
    public void setStatusMIL( String statusMIL ) { 
        this.statusMIL = statusMIL; 
    }
    
    public int getNumDTCs() { 
        return numDTCs; 
    }   
    
    public void setNumDTCs( int numDTCs ) { 
        this.numDTCs = numDTCs; 
    }
    
    public ArrayList<String> getArrayListDTCs() { 
    	// Returns the shared list itself; the lock covers only the return, not any later iteration
    	// by the caller.
    	synchronized(arrayListDTCs) {
    		return arrayListDTCs;
    	}
    }
    
    public void setArrayListDTCs( ArrayList<String> arrayListDTCs ) { 
    	// Clears and refills the held list under its lock. Passing the list that getArrayListDTCs
    	// returned empties it before the copy, and a null argument throws NullPointerException
    	// after the clear.
    	synchronized(this.arrayListDTCs) {
    		this.arrayListDTCs.clear();
    		for(String dtc : arrayListDTCs) {
    			this.arrayListDTCs.add(dtc);
    		}
    	}
    }
    
    public ArrayList<Activity> getActivities() { 
        return Activities; 
    }
    
    public void setActivity(Activity activity) {
    	Activities.add(activity);
    }
}
