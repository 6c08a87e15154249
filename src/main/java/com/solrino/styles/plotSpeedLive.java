/*
 * Plots the current reading from the shared data holder as a moving line, with one new point per
 * second. onCreate sets up the plot with a fixed range and posts mUpdateTimeTask on the UI
 * thread's Handler. Each run appends a point to vector, drops the oldest point once the history is
 * full, replaces the series with one built from vector and redraws.
 */
package com.solrino.styles;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;

import java.text.DecimalFormat;
import java.util.Vector;

public class plotSpeedLive extends Activity {
	
	private Handler mHandler = new Handler();
	
	private XYPlot dynamicPlot;

	private SimpleXYSeries mySeries = null;
	
	private shareData shareDataSingleton;
		
	/**
	 * Flat x, y pairs shared by every series built here.
	 */
	final Vector<Double> vector = new Vector<Double>();
	
	/**
	 * Counts entries, not points, so 60 keeps the last 30 points.
	 */
	int HISTORY_SIZE = 60;
	
	private String speed_ST = "0";

    /**
     * Raised before each use, so the first point plotted has x 2.
     */
    private double contx = 1;

    /** The reading plotted, its axis label and range; the other live plots set their own. */
    protected String rangeLabel = "Km/h";
    protected int rangeMin = 0, rangeMax = 150;

    /**
     * The text returned here must be a number, null, empty or NODATA; the last three plot as 0.
     */
    protected String reading() {
        return shareDataSingleton.getSpeed();
    }
    
    private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			
			// The old series is dropped first so only the newest one is drawn.
			dynamicPlot.removeSeries(mySeries);
			
			contx++;
			vector.add(contx);
			speed_ST = reading();
			
			if(speed_ST == null || speed_ST.equals("") || speed_ST.equals("NODATA")) {
				speed_ST = "0";
			}
			
			// Any other non-numeric text throws NumberFormatException here.
			vector.add(Double.parseDouble(speed_ST));
  	       
  	       // Each run adds exactly two entries, so the size reaches 62 and falls back to 60 by
  	       // dropping the oldest x and its y together.
  	       if (vector.size() > HISTORY_SIZE) {
  	    	   vector.removeElementAt(0);
  	    	   vector.removeElementAt(0);
  	       }
			
			mySeries = new SimpleXYSeries(vector);

			dynamicPlot.addSeries(mySeries, new LineAndPointFormatter(Color.rgb(200,0,0), null, null, null));
			dynamicPlot.redraw();

			// Reschedules itself on the UI thread, which gives one update per second, until
			// onDestroy removes it.
			mHandler.postDelayed(this, 1000);
		}
	};
	
    
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.plot_dynamic);
        
        shareDataSingleton = shareData.getInstance();
        
        mySeries = new SimpleXYSeries(vector);
        
        dynamicPlot = (XYPlot) findViewById(R.id.dynamicPlot);
        
        shareDataSingleton = shareData.getInstance();
        
        dynamicPlot.getGraphWidget().setTicksPerRangeLabel(1);
        dynamicPlot.getGraphWidget().setTicksPerDomainLabel(1); 
        dynamicPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
        dynamicPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("####"));
        dynamicPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("####"));	

        dynamicPlot.getGraphWidget().setRangeLabelWidth(25);
        dynamicPlot.setRangeLabel(rangeLabel);
        dynamicPlot.setDomainLabel("Seconds");
        dynamicPlot.getGraphWidget().setMarginLeft(20);
        
        dynamicPlot.setMarkupEnabled(false);
        
        dynamicPlot.setRangeBoundaries(rangeMin, rangeMax, BoundaryMode.FIXED);

    	mySeries = new SimpleXYSeries(vector);
        dynamicPlot.addSeries(mySeries, new LineAndPointFormatter(Color.rgb(200,0,0), null, null, null));
        
    	// Removing first keeps a repeated onCreate from running two update loops; the first update
    	// follows after 100 ms.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	mHandler.postDelayed(mUpdateTimeTask, 100);           
    }

    protected void onDestroy() {
        super.onDestroy();
        // Without this the handler would keep posting updates after the activity is gone.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }
}
