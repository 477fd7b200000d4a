/*
 * Fixed switches for the gallery's wallpaper path: both checks answer false, and launch only fires
 * the system ACTION_SET_WALLPAPER intent.
 */
package com.obrerix.dubapps;

import android.app.Activity;
import android.content.Intent;

/**
 * What the gallery does when no app takes a picture through ATTACH_DATA. This build has no
 * wallpaper screen of its own, so the gallery sets the wallpaper through WallpaperManager.
 */
public class WallpaperFallback {

    /** Whether the ATTACH_DATA chooser is taken even where WallpaperManager could be used. */
    public static boolean isChooserPreferred() {
        return false;
    }

    /** Whether launch() has a wallpaper screen to open. */
    public static boolean isSupported() {
        return false;
    }

    public static void launch(Activity activity) {
        // startActivity throws ActivityNotFoundException if no app handles the action.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
