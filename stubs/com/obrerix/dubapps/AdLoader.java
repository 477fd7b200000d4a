/*
 * Stand-in for the app's ad network: no ads are fetched or shown.
 */
package com.obrerix.dubapps;

import android.app.Activity;

public class AdLoader {

    public static void release(Activity activity) {
    }
}
