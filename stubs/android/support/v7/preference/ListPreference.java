/* Stand-in for the support library's ListPreference, on the framework ListPreference. */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference implements Preference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void a(CharSequence summary) {
        setSummary(summary);
    }

    /** The label of the selected value, or "" when none is selected. */
    public CharSequence f() {
        CharSequence entry = getEntry();
        return entry == null ? "" : entry;
    }
}
