/* Stand-in for the support library's PreferenceFragmentCompat, on the framework PreferenceFragment. */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always null here; the support fragment passes the root key from its arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /** The preference with that key, or null when it is not a support preference. */
    public Preference findPreference(String key) {
        android.preference.Preference preference = super.findPreference(key);
        return preference instanceof Preference ? (Preference) preference : null;
    }
}
