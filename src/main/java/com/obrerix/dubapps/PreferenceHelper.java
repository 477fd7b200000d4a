/*
 * Applies the podcast_prefs defaults for the activity of a preference fragment.
 */
package com.obrerix.dubapps;

import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference screen helpers.
 */
public class PreferenceHelper {

    /**
     * Writes the podcast preferences' XML defaults for every key that has no value yet.
     */
    public static void initDefaults(PreferenceFragmentCompat fragment) {
        // With readAgain false the XML is applied only once per app, and later calls return
        // without reading it again.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
