/*
 * Reads the label resources that the manifest gives activities through PackageManager, mapping
 * unset or unknown entries to -1, and turns such a resource, or -1, into display text.
 */
package com.obrerix.dubapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the app's screens in the manifest.
 */
public class ThemeHelper {

    /**
     * The title resource the manifest gives the calling screen, or -1 when it gives none or the
     * context is no screen.
     */
    public static int getThemeRes(Context context) {
        if (context instanceof Activity) {
            try {
                int title = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                // labelRes is 0 when the manifest gives no label, and that becomes -1 just like a
                // missing activity.
                return title == 0 ? -1 : title;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
        return -1;
    }

    /** The title resource the manifest gives the screen of that class, or -1. */
    public static int getActivityIndex(Context context, String className) {
        try {
            int title = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).labelRes;
            return title == 0 ? -1 : title;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The title of the screen with that title resource; the app's name for -1. */
    public static String getAppName(Context context, int titleResId) {
        // Any value up to 0, not only -1, falls back to the application label.
        return titleResId > 0 ? context.getString(titleResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
