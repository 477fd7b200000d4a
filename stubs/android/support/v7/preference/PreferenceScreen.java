/* Stand-in for the support library's PreferenceScreen, under the short member name the app calls. */
package android.support.v7.preference;

public class PreferenceScreen {

    private final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** findPreference */
    public Preference c(String key) {
        android.preference.Preference preference = screen.findPreference(key);
        return preference instanceof Preference ? (Preference) preference : null;
    }
}
