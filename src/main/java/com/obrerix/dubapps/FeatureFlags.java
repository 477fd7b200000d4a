/*
 * Holds fixed build switches and helpers that open store or web links through ACTION_VIEW intents.
 */
package com.obrerix.dubapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Build-time switches and the store links that depend on them. This build is for the Play store.
 */
public class FeatureFlags {

    public static boolean isWallpaperDisabled() {
        return false;
    }

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isSamsungStore() {
        return false;
    }

    /** The Samsung store link of an app. */
    public static String resolveStoreAppId(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens the store app's link, or the web link where no store app handles it; where nothing
     * handles either, says that no store is installed.
     */
    public static void openStoreLink(Context context, String storeUri, String webUrl) {
        // Tries the store URI first, then on ActivityNotFoundException the web URL, and only shows
        // a toast when neither has a handler.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Opens the link in the app that shows it; ActivityNotFoundException when there is none. */
    public static void openExternalLink(Context context, String url) {
        // Unlike openStoreLink there is no fallback here, so the caller must catch the exception.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
