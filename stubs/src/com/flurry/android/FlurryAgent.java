/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), written from this
 * project's callers. It sends nothing anywhere; sessions and events are only written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Ignores apiKey, which the Flurry SDK uses to identify the reporting app.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
