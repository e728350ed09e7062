/*
 * Stand-in for Google Maps v1 (com.google.android.maps), written from this project's callers.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device's location through the LocationManager (GPS and network providers) and draws
 * a dot there.
 */
public class MyLocationOverlay extends Overlay {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    private boolean mEnabled;
    private Location mLastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mPaint.setColor(Color.BLUE);
    }

    /**
     * Asks every enabled provider for updates on the main looper, and takes a newer last known
     * location as a fix. Returns false when no provider is enabled.
     */
    public boolean enableMyLocation() {
        mLocationManager.removeUpdates(mLocationListener);
        mEnabled = false;
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
                mEnabled = true;
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (mLastFix == null || last.getTime() > mLastFix.getTime())) {
                    onFix(last);
                }
            }
        }
        return mEnabled;
    }

    public void disableMyLocation() {
        mLocationManager.removeUpdates(mLocationListener);
        mEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return mEnabled;
    }

    /**
     * The last fix, or null if there has been none.
     */
    public GeoPoint getMyLocation() {
        if (mLastFix == null) {
            return null;
        }
        return new GeoPoint((int) (mLastFix.getLatitude() * 1E6), (int) (mLastFix.getLongitude() * 1E6));
    }

    /**
     * Runs the runnable at once if there is already a fix. Otherwise it is posted to the main
     * thread when the first fix arrives.
     */
    public void runOnFirstFix(Runnable runnable) {
        // This returns nothing, while the library's method returns true when it ran the runnable
        // at once.
        if (mLastFix != null) {
            runnable.run();
        } else {
            mFirstFixRunnables.add(runnable);
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint myLocation = getMyLocation();
        if (!shadow && myLocation != null) {
            Point p = mapView.toPixels(myLocation);
            // This draws a fixed 8-pixel blue dot and ignores the fix's accuracy, while the
            // library's overlay also draws an accuracy circle.
            canvas.drawCircle(p.x, p.y, 8, mPaint);
        }
    }

    private void onFix(Location location) {
        mLastFix = location;
        for (Runnable runnable : mFirstFixRunnables) {
            mHandler.post(runnable);
        }
        mFirstFixRunnables.clear();
        mMapView.postInvalidate();
    }
}
