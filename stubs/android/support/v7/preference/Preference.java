/* Stand-in for the support library's Preference, under the short member name the app calls. */
package android.support.v7.preference;

public interface Preference {

    /** setSummary */
    void a(CharSequence summary);
}
