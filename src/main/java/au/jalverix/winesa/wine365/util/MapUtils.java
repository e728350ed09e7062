/*
 * Small map helpers: degree-to-microdegree conversion for GeoPoint, and a multitouch feature
 * check.
 */
package au.jalverix.winesa.wine365.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.maps.GeoPoint;

public class MapUtils {

    private MapUtils() {
    }

    public static GeoPoint newGeoPoint(double latitude, double longitude) {
        return new GeoPoint(to1E6(latitude), to1E6(longitude));
    }

    /**
     * Scales degrees by one million and truncates toward zero, so 1.5 becomes 1500000.
     */
    public static int to1E6(double value) {
        return (int) (value * 1E6);
    }

    public static boolean isMultiTouchSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

}
