/* Stand-in for the support library's Preference: the member the app calls, which the framework preference has. */
package android.support.v7.preference;

public interface Preference {

    void setSummary(CharSequence summary);
}
