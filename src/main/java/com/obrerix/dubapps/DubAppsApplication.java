/*
 * Passes the application context to NetworkState once, when the application is created.
 */
package com.obrerix.dubapps;

import android.app.Application;

/**
 * The app: hands its context to the helpers that have no other way to it.
 */
public class DubAppsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
    }
}
