/*
 * Draws one stored recording as a line of samples against their position, with the y axis fixed
 * from zero to the recording's stored maximum, and lets the user pan and zoom the x window by
 * touch. onCreate reads id_fichero from the intent, runs maxSelect and samplesSelect, builds the
 * series and derives the limits absMinX, absMaxX, minNoError, maxNoError and minDif. onTouch turns
 * drags and pinches into scroll and zoom calls that move the shared minXY and maxXY window. Every
 * such change goes through checkBoundaries before a redraw.
 */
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

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class plotSpeed extends Activity implements View.OnTouchListener {
	
	private XYPlot mySimpleXYPlot;
	
	private SimpleXYSeries mySeries;
	
	private DataBase drivingStylesDB;
	
	/**
	 * Narrowest x span the window may shrink to. It is set at the end of onCreate as the smallest
	 * gap between points two apart plus difPadding, so it is 12 for x values 1, 2, 3, and so on.
	 */
	private double minDif;
	
	private final double difPadding = 10;
	
    // We can be in one of these states
    private static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;
    /**
     * Every first touch sets ONE_FINGER_DRAG, and a second finger at least 5 pixels away sets
     * TWO_FINGERS_DRAG. ACTION_MOVE acts only in those two modes, and any release returns to NONE.
     */
    private int mode = NONE;
    
    /**
     * minXY and maxXY hold the visible x window; only their x fields are read after onCreate.
     * firstFinger is the last position seen in a one-finger drag.
     */
    private PointF firstFinger, minXY, maxXY;
    /**
     * Pan of the last move in pixels, positive when the finger went left; the release glide starts
     * from it.
     */
    private float lastScrolling;
    /**
     * Zoom factor of the last move: 1 keeps the span, above 1 widens it and below 1 narrows it.
     */
    private float lastZooming;
    /**
     * Pixel distance between the first two pointers, refreshed on each two-finger move.
     */
    private float distBetweenFingers;
    /**
     * Full x extent of the data. checkBoundaries holds the left edge at or above absMinX, and the
     * right edge at or below absMaxX unless the width rule pushes it out.
     */
    private float absMinX, absMaxX;   
    /**
     * These keep the window overlapping the data: the left edge may not pass maxNoError and the
     * right edge may not fall below minNoError.
     */
    private float minNoError, maxNoError;   
    
    /**
     * Stays empty when the intent has no extras, and the empty string is then bound to both
     * queries.
     */
    private String id_fichero = "";

    /** The axis label, the query of the axis maximum and that of the samples; plotRpm sets its own. */
    protected String rangeLabel = "Km/h";
    /**
     * The ? placeholder in both queries is bound to id_fichero.
     */
    protected String maxSelect = "SELECT velocidad_max FROM ds_fich_datos WHERE ROWID = ?";
    protected String samplesSelect = "SELECT speed FROM ds_datos WHERE id_fich_datos = ?";
	
    /**
     * The database helper is made once per activity instance and opened for reading in onCreate.
     */
    public  plotSpeed() {
    	drivingStylesDB = new DataBase(this);
    }

	
	/************************************************************************************************************************************
	 * 
	 * ONCREATE
	 * 
	 ***********************************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.plot_static);
      
        mySimpleXYPlot = (XYPlot) findViewById(R.id.accelerationXYPlot);
        mySimpleXYPlot.setOnTouchListener(this);
        
        mySimpleXYPlot.getGraphWidget().setTicksPerRangeLabel(1);
        mySimpleXYPlot.getGraphWidget().setTicksPerDomainLabel(1); 
        // The domain format is set twice, and the later "####" call is the one in effect.
        mySimpleXYPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
        mySimpleXYPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("####"));
        mySimpleXYPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("####"));
        
        mySimpleXYPlot.getGraphWidget().setRangeLabelWidth(25);
        mySimpleXYPlot.setRangeLabel(rangeLabel);
        mySimpleXYPlot.setDomainLabel("Seconds");
        mySimpleXYPlot.getGraphWidget().setMarginLeft(20);
        
        
        mySimpleXYPlot.setMarkupEnabled(false);
        SQLiteDatabase db = drivingStylesDB.getReadableDatabase();
        
        Bundle extras = getIntent().getExtras();     
        if (extras != null) {
        	id_fichero = (String) extras.get("id_fichero");
        }
        
    	// Fallback maximum when no row matches. The stored value is parsed with parseInt, so text
    	// that is not a whole number throws NumberFormatException.
    	String velocidad_max = "150";
        Cursor cursor_velocidad_max = db.rawQuery(maxSelect, new String[] { String.valueOf(id_fichero) });
        if (cursor_velocidad_max.moveToFirst() != false) {
        	velocidad_max = cursor_velocidad_max.getString(0);
        }
        cursor_velocidad_max.close();
        mySimpleXYPlot.setRangeBoundaries(0, Integer.parseInt(velocidad_max), BoundaryMode.FIXED);
       
       Cursor cursor_ds_datos = db.rawQuery(samplesSelect, new String[] { String.valueOf(id_fichero) });
       // Flat list of pairs, x then y for each sample, so three rows give six entries.
       Vector<Double> vector = new Vector<Double>();
       
       if (cursor_ds_datos.getCount() > 0) {
    	   // x is the row's position starting at 1, not a value read from the database.
    	   double cont = 1;
    	   while (cursor_ds_datos.moveToNext()) {
    		   vector.add(cont);

    		   // Text that is not a number throws NumberFormatException and stops onCreate.
    		   double lectura = Double.parseDouble(cursor_ds_datos.getString(0));
    		   vector.add(lectura);

    		   cont++;
    	   }
       }
       cursor_ds_datos.close();
       // Everything needed later is now in vector, so the database can be closed before the plot
       // is built.
       db.close(); 
       
       mySeries = new SimpleXYSeries(vector);
       
       // Red line with no vertex, fill or label formatting.
       mySimpleXYPlot.addSeries(mySeries, new LineAndPointFormatter(Color.rgb(200,0,0), null, null, null));
       mySimpleXYPlot.redraw();      
       // Computes the series extents that the getCalculated calls below read.
       mySimpleXYPlot.calculateMinMaxVals();
       // Pan and zoom need two samples at least; fewer are only drawn.
       if (mySeries.size() < 2) {
           mySimpleXYPlot.setOnTouchListener(null);
           return;
       }
      
       minXY=new PointF(mySimpleXYPlot.getCalculatedMinX().floatValue(), mySimpleXYPlot.getCalculatedMinY().floatValue());
       absMinX = minXY.x; 
      
       // getX(1) needs the two points checked above. With x values 1,2,3,... this gives 4.
       minNoError = Math.round(mySeries.getX(1).floatValue() + 2);
       
       maxXY=new PointF(mySimpleXYPlot.getCalculatedMaxX().floatValue(), mySimpleXYPlot.getCalculatedMaxY().floatValue());
       absMaxX = maxXY.x; 
       
       // Last x minus 2, so 98 for x values 1 to 100.
       maxNoError = Math.round(mySeries.getX(mySeries.size()-1).floatValue()) - 2;
       
       // temp1 and temp2 trail the loop by two places and one place, so each pass compares x(i)
       // with x(i-2).
       double temp1 = mySeries.getX(0).doubleValue();
       double temp2 = mySeries.getX(1).doubleValue();
      
       // Starts far above any real gap so the first comparison replaces it. With exactly two
       // samples the loop runs no pass and this value stays.
       minDif = 1000*1000;   
      
       // For x values 1, 2, 3, 4 the passes give |1-3| = 2 and |2-4| = 2, so minDif is 2 before
       // padding.
       for (int i = 2; i < mySeries.size(); i++) {
           double temp3 = mySeries.getX(i).doubleValue();
           double thisDif = Math.abs(temp1 - temp3);
    
           if (thisDif < minDif) {
               minDif = thisDif;
           }
    
           temp1 = temp2;
           temp2 = temp3;
       }
         minDif += difPadding; 
       
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer index, so a second finger's down and up events match the
        // POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) { 
        
        case MotionEvent.ACTION_DOWN:     
            firstFinger = new PointF(event.getX(), event.getY());
            // Every new first touch starts a one-finger drag, whatever the previous mode was.
            mode = ONE_FINGER_DRAG;
            break;
        
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        	
        	// On release, a background timer keeps scrolling and zooming from the last gesture
        	// values while damping them. Scrolling keeps 80% of its value each pass, and zoom
        	// moves 20% closer to 1 each pass. A finger left on the plot starts no gesture.
        	mode = NONE;
        	// Each release gets a new timer, which runs the glide once on its own thread with no
        	// delay. The loop has no pause, so the damped passes follow each other at once; a pan
        	// of 20 needs 14 passes to reach 1.
        	final Timer t = new Timer();
        	t.schedule(new TimerTask() {
        	    @Override
        	    public void run() {
            		while (Math.abs(lastScrolling)>1f ||  Math.abs(lastZooming-1)>0.01 ) {
            			  	// we must decelerate smoothly
        			    lastScrolling *= .8;
        			    scroll(lastScrolling);

        			    lastZooming += (1-lastZooming) * .2;
        			    zoom(lastZooming);

        			    checkBoundaries();
        			    mySimpleXYPlot.redraw();
            			
            		}          		
            		// Cancelling stops the timer's thread once the glide ends.
            		t.cancel();
        	    }
        	}, 0);
        	break;
              
        case MotionEvent.ACTION_POINTER_DOWN:
           
            // Reads pointers 0 and 1, which both exist on a POINTER_DOWN.
            distBetweenFingers = spacing(event);                  

            // Fingers closer than 5 pixels start no pinch, which keeps the first pinch ratio from
            // starting at a near-zero distance.
            if (distBetweenFingers > 5f) {
                mode = TWO_FINGERS_DRAG;
            }
            break;
            
        case MotionEvent.ACTION_MOVE:

            if (mode == ONE_FINGER_DRAG) {
                PointF oldFirstFinger=firstFinger;
                firstFinger=new PointF(event.getX(), event.getY());                
                // Old x minus new x, so dragging left by 30 pixels gives 30 and moves the window
                // toward larger x.
                lastScrolling=oldFirstFinger.x - firstFinger.x;
                scroll(lastScrolling);

                // Vertical move as a share of plot height. On a 500 pixel plot, 50 pixels down
                // gives 0.1 and so 1.1, widening the span; 50 pixels up gives -0.1 and so 1/1.1,
                // about 0.91, which narrows it by the inverse amount.
                lastZooming=(firstFinger.y - oldFirstFinger.y) / mySimpleXYPlot.getHeight();
                if (lastZooming < 0)   
                    lastZooming=1 / (1 - lastZooming);
                else
                    lastZooming+=1;               
                zoom(lastZooming);

                checkBoundaries();
                mySimpleXYPlot.redraw();

            } else if (mode == TWO_FINGERS_DRAG) {

                float oldDist = distBetweenFingers;
                distBetweenFingers = spacing(event); 
                // Old distance over new: spreading the fingers from 100 to 200 pixels gives 0.5
                // and halves the span, while pinching them together widens it.
                lastZooming = oldDist / distBetweenFingers;
              
                zoom(lastZooming);
                checkBoundaries();
                mySimpleXYPlot.redraw();
            }
            break;
        }
        // Consuming every event keeps the later events of the gesture coming to this listener.
        return true;
    }
    
    /**
     * Scales the span around its midpoint, so a window of 10 to 50 with scale 0.5 becomes 20 to
     * 40.
     */
    private void zoom(float scale) {
        float domainSpan = maxXY.x - minXY.x;
        float domainMidPoint = maxXY.x  - domainSpan / 2.0f;

        float offset = domainSpan * scale / 2.0f; 
        
        minXY.x = domainMidPoint - offset;
        maxXY.x = domainMidPoint + offset;
    }
    
    private void scroll(float pan) {
        float domainSpan = maxXY.x - minXY.x;
        // Converts pixels to x units: a span of 40 over a 400 pixel wide plot gives 0.1 per pixel,
        // so a pan of 30 shifts both edges by 3.
        float step = domainSpan / mySimpleXYPlot.getWidth();
        float offset = pan * step;
        minXY.x += offset;
        maxXY.x += offset;
    }
    
    private float spacing(MotionEvent event) {
        // Straight-line distance between the first two pointers; it is called only while two
        // pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * Clamps each edge in turn, then enforces the minimum width last, so the width wins. With
     * minDif 12 and absMaxX 100, a window of 95 to 100 becomes 95 to 107.
     */
    private void checkBoundaries() {
    	
    	if(minXY.x < absMinX) {
            minXY.x = absMinX;
        }
    	else if (minXY.x > maxNoError) {
            minXY.x = maxNoError;
        }
    	  	
        if (maxXY.x > absMaxX) {
            maxXY.x = absMaxX;
        }
        else if (maxXY.x < minNoError) {
            maxXY.x = minNoError;
        }
    
        if (maxXY.x - minXY.x < minDif) {
            maxXY.x = maxXY.x + (float) (minDif - (maxXY.x - minXY.x));
        }
    
        // Pushes the adjusted window to the plot; callers still have to redraw. androidplot 0.6.1
        // keeps the values only in FIXED mode.
        mySimpleXYPlot.setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);      
    }
}
