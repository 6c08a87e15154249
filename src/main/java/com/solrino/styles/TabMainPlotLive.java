/*
 * Hosts the live versions of the acceleration, speed and RPM plots as three tabs, each launched
 * from a plain intent with no extras. onCreate adds the tabs and then selects the index stored
 * under this screen's own preference key. onPause stores the current index under that key, so
 * reopening this screen returns to the last tab viewed.
 */
package com.solrino.styles;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

public class TabMainPlotLive extends TabActivity {
	
	private Resources mResources;
    private TabHost mTabHost;

	private static final String TAG_SPEED = "Speed";
    private static final String TAG_RPM = "Rpm";
    private static final String TAG_ACCEL = "Acccel"; 
   
    /**
     * Kept apart from "stickyTab" so the live and recorded plot screens do not overwrite each
     * other's remembered tab.
     */
    private static final String PREF_STICKY_TAB = "stickyTabLive";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabmainplot_live);
				
		mTabHost = getTabHost();
        mResources = getResources();
        
        	
		addTabAccel();
		addTabSpeed();
		addTabRpm();
        
        //Retrieve sticky tab from preferences
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        // Saved indices map to the addTab order above (0 Acceleration, 1 Speed, 2 RPM); a missing
        // key gives 0, the Acceleration tab.
        int stickyTab = prefs.getInt(PREF_STICKY_TAB, 0);
        
        //TABS status
        mTabHost.setCurrentTabByTag(TAG_ACCEL);
        // Each call replaces the previous selection; the saved tab is the one shown.
        mTabHost.setCurrentTabByTag(TAG_SPEED);
        mTabHost.setCurrentTabByTag(TAG_RPM);
        mTabHost.setCurrentTab(stickyTab);


        
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
      
  @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        
        //Sticky tab
        int currentTab = mTabHost.getCurrentTab();
        // getCurrentTab returns an index, not a tag, which matches the setCurrentTab call that
        // restores it in onCreate.
        editor.putInt(PREF_STICKY_TAB, currentTab);
        editor.commit();
    }
	    
	private void addTabAccel() {

		// Unlike the recorded-plot tabs, no id is attached here, so the live plot activities
		// receive no extras from this screen.
		Intent intentPlot = new Intent(getBaseContext(), plotAccelerationLive.class); 
		final TabHost.TabSpec tabSpecPlot = mTabHost.newTabSpec(TAG_ACCEL).setIndicator("Acceleration",mResources.getDrawable(R.drawable.icon_coche_red)).setContent(intentPlot);
		mTabHost.addTab(tabSpecPlot);
		
	}
	
	private void addTabSpeed() {

		Intent intentPlot = new Intent(getBaseContext(), plotSpeedLive.class); 
		final TabHost.TabSpec tabSpecPlot = mTabHost.newTabSpec(TAG_SPEED).setIndicator("Speed",mResources.getDrawable(R.drawable.icon_coche)).setContent(intentPlot);
		mTabHost.addTab(tabSpecPlot);
		
	}
	
	private void addTabRpm() {

		Intent intentPlot = new Intent(getBaseContext(), plotRpmLive.class); 
		final TabHost.TabSpec tabSpecPlot = mTabHost.newTabSpec(TAG_RPM).setIndicator("RPM",mResources.getDrawable(R.drawable.icon_coche_red)).setContent(intentPlot);
		mTabHost.addTab(tabSpecPlot);
		
	}
  
}
