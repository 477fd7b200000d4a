package com.obrerix.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the app's screens in the manifest.
 */
public class ThemeHelper {

    /** The theme resource of the calling screen, or -1 when it is not a screen of the manifest. */
    public static int getThemeRes(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
        return -1;
    }
}
