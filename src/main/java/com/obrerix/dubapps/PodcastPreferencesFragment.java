/*
 * Settings fragment that inflates the preferences from XML, fills in their defaults and keeps each
 * list preference's summary showing its chosen entry. It listens to the default shared preferences
 * only between onResume and onPause, so the summaries change while the screen is visible.
 */
package com.obrerix.dubapps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // The play mode preference.
    private ListPreference playModePreference = null;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceHelper.initDefaults(this);

        // The key must match the one getDefaultPlayMode reads, and the cast needs that XML item to
        // be a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the selected value of the play mode as its summary.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Registered here and unregistered in onPause, so the listener is active only while the
        // fragment is resumed.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * Called when a preference changes. A changed list preference gets its
     * summary updated to reflect the new value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, which fails instanceof, so those changes are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // getEntry gives the label shown for the newly stored value.
            preference.setSummary(listPref.getEntry());
        }
    }

}
