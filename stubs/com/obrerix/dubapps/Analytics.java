/*
 * Stand-in for the app's analytics service: no events leave the device, each call is only logged.
 */
package com.obrerix.dubapps;

import android.app.Activity;
import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";

    public static void start(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void stop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void trackScreen(Activity activity, String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public static void trackView(String view) {
        Log.d(TAG, "view " + view);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }
}
