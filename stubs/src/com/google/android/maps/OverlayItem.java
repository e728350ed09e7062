/*
 * Stand-in for Google Maps v1 (com.google.android.maps), written from this project's callers.
 */
package com.google.android.maps;

/**
 * One marker of an ItemizedOverlay, at a point. The title and snippet are not shown here.
 */
public class OverlayItem {

    private final GeoPoint mPoint;

    /**
     * Title and snippet are discarded, while the library's item returns them from getTitle and
     * getSnippet.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
