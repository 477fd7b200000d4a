/*
 * Static helpers over a context stored once by init(). The connectivity service tells whether a
 * data connection is up, and Environment tells whether external storage is mounted.
 */
package com.obrerix.dubapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device's network and storage allow now. The app hands it its context when it starts.
 */
public class NetworkState {

    private static Context context;

    /**
     * Must run before isConnected(), which reads the stored context.
     */
    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** Whether any data connection is up. */
    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        // When there is no active network the service gives null, which counts as not connected.
        return network != null && network.isConnected();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
