/*
 * Draws one straight line between two GeoPoints on a MapView, in a colour picked from a fixed
 * four-entry table by the band given to the constructor. Each draw projects both points to screen
 * pixels again, so the line follows the map when it is panned or zoomed.
 */
package com.solrino.styles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One segment of a route, coloured by its speed band: 1 up to 50 km/h, 2 up to 90, 3 up to 120,
 * 4 above.
 */
public class DirectionPathOverlay extends Overlay {
	/**
	 * Indexed by band minus one: band 1 is green, 2 yellow, 3 orange and 4 red.
	 */
	private static final int[] BAND_COLORS = { Color.rgb(0, 170, 0), Color.rgb(230, 200, 0),
			Color.rgb(255, 120, 0), Color.rgb(220, 0, 0) };

	private GeoPoint gp1;
	private GeoPoint gp2;
	private int color;

	public DirectionPathOverlay(GeoPoint gp1, GeoPoint gp2, int color) {
		this.gp1 = gp1;
		this.gp2 = gp2;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point from = mapView.getProjection().toPixels(gp1, null);
		Point to = mapView.getProjection().toPixels(gp2, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		// The band must be 1 to 4; a band of 0 or 5 would index outside BAND_COLORS and throw.
		paint.setColor(BAND_COLORS[color - 1]);
		canvas.drawLine(from.x, from.y, to.x, to.y, paint);
	}
}
