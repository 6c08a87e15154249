/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which can't be had: a layer
 * that a MapView draws over its map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
