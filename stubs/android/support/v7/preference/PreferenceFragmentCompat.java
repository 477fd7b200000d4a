/* Stand-in for the support library's PreferenceFragmentCompat, on the framework PreferenceFragment. */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    protected PreferenceManager a;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager();
        a();
    }

    /** onCreatePreferences */
    public abstract void a();

    /** addPreferencesFromResource */
    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
        a.c_3 = new PreferenceScreen(getPreferenceScreen());
    }

    /** findPreference */
    public Preference a(String key) {
        return a.c_3.c(key);
    }
}
