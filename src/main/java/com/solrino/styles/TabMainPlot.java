/*
 * Hosts three tabs (acceleration, speed and RPM plots), each running its own activity, and passes
 * each of them the id received in the launching intent under "id_fichero". onCreate reads that id
 * first, because the addTab helpers copy the field into their intents. It then adds the tabs and
 * selects the index saved in the default shared preferences. onPause writes the current index back
 * under the same key, so the next launch opens on the tab last shown.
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

public class TabMainPlot extends TabActivity {
	
	private Resources mResources;
    private TabHost mTabHost;
    /**
     * Stays "" when the intent has no extras, becomes null if extras exist without the
     * "id_fichero" key, and is forwarded as is to all three tabs.
     */
    private String id_fichero= "";
    
	private static final String TAG_SPEED = "Speed";
    private static final String TAG_RPM = "Rpm";
    private static final String TAG_ACCEL = "Acccel"; 
   
    /**
     * Differs from the key used by the live tab activity, so both screens remember their tab
     * independently in the same default preferences.
     */
    private static final String PREF_STICKY_TAB = "stickyTab";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabmainplot);
		
		//Capture values sent via intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id_fichero=(String) extras.get("id_fichero");
		}
		
		mTabHost = getTabHost();
        mResources = getResources();
        
        	
		addTabAccel();
		addTabSpeed();
		addTabRpm();
        
        //Retrieve sticky tab from preferences
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        // Index order follows the addTab calls above: 0 is Acceleration, 1 Speed, 2 RPM. The
        // default 0 opens Acceleration on first launch, and reordering those calls changes which
        // tab a saved index means.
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
        editor.putInt(PREF_STICKY_TAB, currentTab);
        // commit() writes to storage before returning, so the index is stored even if the process
        // ends right after pausing.
        editor.commit();
    }
	    
	private void addTabAccel() {

		Intent intentPlot = new Intent(getBaseContext(), plotAcceleration.class); 
		intentPlot.putExtra("id_fichero", id_fichero);
		final TabHost.TabSpec tabSpecPlot = mTabHost.newTabSpec(TAG_ACCEL).setIndicator("Acceleration",mResources.getDrawable(R.drawable.icon_coche_red)).setContent(intentPlot);
		mTabHost.addTab(tabSpecPlot);
		
	}
	
	private void addTabSpeed() {

		Intent intentPlot = new Intent(getBaseContext(), plotSpeed.class); 
		intentPlot.putExtra("id_fichero", id_fichero);
		final TabHost.TabSpec tabSpecPlot = mTabHost.newTabSpec(TAG_SPEED).setIndicator("Speed",mResources.getDrawable(R.drawable.icon_coche)).setContent(intentPlot);
		mTabHost.addTab(tabSpecPlot);
		
	}
	
	private void addTabRpm() {

		Intent intentPlot = new Intent(getBaseContext(), plotRpm.class); 
		intentPlot.putExtra("id_fichero", id_fichero);
		final TabHost.TabSpec tabSpecPlot = mTabHost.newTabSpec(TAG_RPM).setIndicator("RPM",mResources.getDrawable(R.drawable.icon_coche_red)).setContent(intentPlot);
		mTabHost.addTab(tabSpecPlot);
		
	}
}
