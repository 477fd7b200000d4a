package com.obrerix.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public class ActivityLauncher {

    /** Starts the intent at once; ActivityNotFoundException reaches the caller. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
