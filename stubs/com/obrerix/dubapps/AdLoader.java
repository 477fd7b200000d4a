/*
 * Stand-in for the app's ad network: no ads are fetched or shown.
 */
package com.obrerix.dubapps;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /** Loads a banner into the screen's ad container (which may be null): here, none. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Shows an interstitial, then starts the launch: here, the launch at once. */
    public static void launchWithInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    /** A screen comes back: here, no ad session to renew. */
    public static void resume() {
    }

    public static void release(Activity activity) {
    }
}
