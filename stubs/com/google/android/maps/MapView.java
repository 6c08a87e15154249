/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which can't be had: no tiles,
 * a plain background with the overlays drawn through a projection of its centre and zoom.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    /** Equirectangular: 256 pixels span the world's 360 degrees at zoom 0, doubling each level. */
    private final Projection projection = new Projection() {
        private double pixelsPerMicrodegree() {
            return 256.0 * Math.pow(2, zoom) / 360e6;
        }

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerMicrodegree());
            out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerMicrodegree());
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / pixelsPerMicrodegree()),
                    (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / pixelsPerMicrodegree()));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * These three bodies are empty here. The add-on's MapView switches to satellite imagery and
     * shows zoom controls; this class has neither.
     */
    public void setSatellite(boolean on) {
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 232, 224));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event but a lift is consumed and ignored, so dragging never pans the map as it
        // does in the add-on.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTap(tapped, this)) {
                return true;
            }
        }
        return false;
    }
}
