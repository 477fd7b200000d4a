/* Stand-in for the support library's PreferenceManager: the default preferences and the fragment's root screen (c_3). */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public PreferenceScreen c_3;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
