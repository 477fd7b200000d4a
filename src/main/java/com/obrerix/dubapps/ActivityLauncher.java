package com.obrerix.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public class ActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    /** A launch to do later, after an interstitial. */
    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        launch(activity, intent);
    }

    /** Starts the intent at once; ActivityNotFoundException reaches the caller. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
