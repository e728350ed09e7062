/*
 * Stand-in for Google Maps v1 (com.google.android.maps), written from this project's callers.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on a MapView that may also take taps. Both methods do nothing by default.
 */
public abstract class Overlay {

    /**
     * The library's Overlay also has a timed draw that returns whether to redraw.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the tap was handled, which stops the MapView offering it to the overlays
     * below.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
