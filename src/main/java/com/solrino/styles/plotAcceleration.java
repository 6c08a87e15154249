package com.solrino.styles;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.YValueMarker;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class plotAcceleration extends Activity  implements View.OnTouchListener {
	
	//Define a new plot
	private XYPlot mySimpleXYPlot;
	//Data series shown in the plot
	private SimpleXYSeries mySeries;
    
	//X axis Manipulation
    // we will store the minimum and maximum X values in a pair of PointF objects.
    private PointF minXY;
    private PointF maxXY;
    
    //Variables for the maximum plot X range ("upper/right" and "lower/left" boundaries.
    private float absMinX;
    private float absMaxX;
    
    private float minNoError;
    private float maxNoError;
    
    private final double difPadding = 10;
    private String id_fichero = "";
    
    //Bbdd
    private DataBase drivingStylesDB = new DataBase(this);
    
    private double minDif;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove title bar from plot
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.plot_static);

        
        // initialize our XYPlot reference:
        mySimpleXYPlot = (XYPlot) findViewById(R.id.accelerationXYPlot);
        
        //Enable touch
        mySimpleXYPlot.setOnTouchListener(this);
        
        //Numbers of Labels
        mySimpleXYPlot.getGraphWidget().setTicksPerRangeLabel(2);
        mySimpleXYPlot.getGraphWidget().setTicksPerDomainLabel(1);
        
        mySimpleXYPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
        mySimpleXYPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("####"));
        //Domain labels
        mySimpleXYPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("####"));
        
        //Label Width
        mySimpleXYPlot.getGraphWidget().setRangeLabelWidth(25);
        
        //Plots Labels
        mySimpleXYPlot.setRangeLabel("m/s2");
        mySimpleXYPlot.setDomainLabel("Seconds");
        
        // By default, AndroidPlot displays developer guides to aid in laying out your plot.
        // To get rid of them call setMarkupEnabled(false):
        mySimpleXYPlot.setMarkupEnabled(false);
        
        mySimpleXYPlot.getGraphWidget().setMarginLeft(20);
        
        //Fix borders from plot to (-6, 6) axis
        mySimpleXYPlot.setRangeBoundaries(-6, 6, BoundaryMode.FIXED);
        mySimpleXYPlot.addMarker(new YValueMarker(0, null));

        //Capture all rows from bdd
		SQLiteDatabase db = drivingStylesDB.getReadableDatabase();

		//Capture values sent via intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id_fichero=(String) extras.get("id_fichero");
		}
		
        //Obtengo los datos necesarios registrados hasta el momento		
		Cursor cursor_ds_datos = db.rawQuery("SELECT accel_car FROM ds_datos WHERE id_fich_datos=?", new String[] { String.valueOf(id_fichero) });
		
		Vector<Double> v = new Vector<Double>();
		
		if(cursor_ds_datos.getCount() > 0){
			double x = 1;
			int cont = 0;
			while(cursor_ds_datos.moveToNext() ) {
				// cont is an int, so cont % 2.5 is 0 only when cont is a multiple of 5, and one
				// sample in five is kept.
				if(cont%2.5 ==0){
					// v holds interleaved pairs: an x value, which is the row counter starting at
					// 1, followed by the acceleration.
					v.add(x);
		            v.add(Double.parseDouble(cursor_ds_datos.getString(0)));
				}
				x++;
				cont++;
			}			
		}
		cursor_ds_datos.close();
		db.close();
		
		mySeries = new SimpleXYSeries(v);
        
        mySimpleXYPlot.addSeries(mySeries, new LineAndPointFormatter(Color.rgb(0, 200, 0), null, null, null));
        mySimpleXYPlot.redraw();

		//X axis ///////		
        mySimpleXYPlot.calculateMinMaxVals();
        // Pan and zoom need two kept samples at least; fewer are only drawn.
        if (mySeries.size() < 2) {
        	mySimpleXYPlot.setOnTouchListener(null);
        	return;
        }
        minXY = new PointF(mySimpleXYPlot.getCalculatedMinX().floatValue(), mySimpleXYPlot.getCalculatedMinY().floatValue());
        absMinX = minXY.x;
        // Needs the two points checked above, or getX(1) fails. The x of the second point
        // plus 2, rounded, is the lowest value the right edge may be pushed down to.
        minNoError = Math.round(mySeries.getX(1).floatValue()+2);
         
        maxXY = new PointF(mySimpleXYPlot.getCalculatedMaxX().floatValue(), mySimpleXYPlot.getCalculatedMaxY().floatValue());
        absMaxX = maxXY.x;
        // The last x minus 2 is the highest value the left edge may be pushed up to.
        maxNoError = Math.round(mySeries.getX(mySeries.size()-1).floatValue())-2;
        
        //find min difference in series
        double temp1 = mySeries.getX(0).doubleValue();
        double temp2 = mySeries.getX(1).doubleValue();
        double temp3;
        // This local hides the field of the same name; only the assignment after the loop writes
        // the field.
        double minDif = 1000000;
        double thisDif;
        for (int i =2; i<mySeries.size(); i++){
        	temp3 = mySeries.getX(i).doubleValue();
        	thisDif = Math.abs(temp1 - temp3);
        	if (thisDif<minDif){
        		minDif = thisDif;
        	}
        	temp1 = temp2;
        	temp2= temp3;
        }
        // Minimum visible domain width is that gap plus 10, for example 10 + 10 = 20.
        this.minDif = minDif + difPadding;
        
        
    }
	 
	private int mode = NONE;
    private PointF firstFinger;
    private float distBetweenFingers;
    private float lastScrolling;
    private float lastZooming;
    
	private static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;   

    
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK){ 
			case MotionEvent.ACTION_DOWN:
				firstFinger = new PointF(event.getX(), event.getY());
				mode = ONE_FINGER_DRAG;
				break;
			case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	               // momentum scrolling thread; a finger left on the plot starts no gesture
	            mode = NONE;
	            final Timer t = new Timer();
	            t.schedule(new TimerTask() {
					
					@Override
					public void run() {
						while(Math.abs(lastScrolling )>1f || Math.abs(lastZooming - 1) > 0.01) {
	                        lastScrolling = (float) (lastScrolling*0.8);
	                        scroll(lastScrolling);
	                        
	                        lastZooming = (float) (lastZooming + (1-lastZooming) * .2);
	                        zoom(lastZooming);
	                        
	                        checkBoundaries();
	                        mySimpleXYPlot.redraw();
	                    }
						t.cancel();
					}
				},0);
	            break;

			case MotionEvent.ACTION_POINTER_DOWN:
				distBetweenFingers= spacing(event);
				// if the distance between two fingers goes beyond a limit --> consider a TWO_FINGER DRAG
				if (distBetweenFingers>5f) 
					mode = TWO_FINGERS_DRAG;
				break;
			case MotionEvent.ACTION_MOVE:
			if (mode == ONE_FINGER_DRAG){
			    PointF oldFirstFinger=firstFinger;
				firstFinger = new PointF(event.getX(), event.getY());
	            lastScrolling = oldFirstFinger.x - firstFinger.x;
	            scroll(lastScrolling);
	                   
	            // Vertical drag zooms: dragging down by half the plot height gives 1.5, wider;
	            // dragging up by half gives 1/1.5, narrower.
	            lastZooming = (firstFinger.y - oldFirstFinger.y) / mySimpleXYPlot.getHeight();
	            if (lastZooming < 0)
	                lastZooming = 1 / (1 - lastZooming);
	            else
	                lastZooming += 1;
	            zoom(lastZooming);
	            
	            checkBoundaries();
	            mySimpleXYPlot.redraw();
	            
			} else if (mode == TWO_FINGERS_DRAG) {
				float oldDist = distBetweenFingers;
	                distBetweenFingers= spacing(event);
	                // A scale below 1 narrows the domain; fingers moving apart from 100 to 200
	                // pixels give 0.5.
	                lastZooming = oldDist / distBetweenFingers;
	                zoom(lastZooming);
	                checkBoundaries();
	                mySimpleXYPlot.redraw();
			}
		}
	    
		return true;
	}
	
	 /**
	  * Scales the visible domain about its midpoint; a scale of 1 leaves it unchanged.
	  */
	 private void zoom(float scale) {
         float domainSpan = maxXY.x - minXY.x;
         float domainMidPoint = maxXY.x - domainSpan / 2;
         float offset = domainSpan * scale/2;
         minXY.x = domainMidPoint - offset;
         maxXY.x = domainMidPoint + offset;
 }
     
     
	 private void scroll(float pan) {
         float domainSpan = maxXY.x - minXY.x;
         // Converts pixels to domain units, so a pan equal to the plot width shifts the view by
         // one full span.
         float step = domainSpan / mySimpleXYPlot.getWidth();
         float offset = pan * step;
         minXY.x += offset;
         maxXY.x += offset;
         
 }
	 
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Clamps the edges to the data range, then widens the right edge until the span is at least
	 * minDif.
	 */
	private void checkBoundaries() {
		if (minXY.x < absMinX) {
		    minXY.x = absMinX;
		} else {
			if (minXY.x > maxNoError) minXY.x = maxNoError;
		}
		if (maxXY.x > absMaxX) {
		    maxXY.x = absMaxX;
		} else {
			if (maxXY.x < minNoError) maxXY.x = minNoError;
		}
		
		if ((maxXY.x - minXY.x)<minDif){
			maxXY.x += (minDif- (maxXY.x-minXY.x));
		}
		
		// androidplot 0.6.1 keeps the values only in FIXED mode.
		mySimpleXYPlot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
	}
	 
	
}
