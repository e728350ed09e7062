/*
 * Stand-in for Google Maps v1 (com.google.android.maps), written from this project's callers.
 */
package com.google.android.maps;

/**
 * Holds the centre and span that the MapView projects with. Nothing is animated: animateTo moves
 * the centre at once.
 */
public class MapController {

    private final MapView mMapView;
    private GeoPoint mCenter = new GeoPoint(0, 0);
    // Until zoomToSpan is called the whole world is shown.
    private int mLatitudeSpanE6 = 180000000;
    private int mLongitudeSpanE6 = 360000000;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mCenter = point;
        mMapView.onProjectionChanged();
    }

    /**
     * Keeps the span exactly; Maps v1 zooms in discrete levels and only approximates it.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mLatitudeSpanE6 = latSpanE6;
        mLongitudeSpanE6 = lonSpanE6;
        mMapView.onProjectionChanged();
    }

    GeoPoint getCenter() {
        return mCenter;
    }

    int getLatitudeSpanE6() {
        return mLatitudeSpanE6;
    }

    int getLongitudeSpanE6() {
        return mLongitudeSpanE6;
    }
}
