/* Stand-in for the support library's ActionBar, under the short member names the app calls; wraps the framework ActionBar. */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Leaves the bar as it is. */
    public void b() {
    }

    /** setDisplayUseLogoEnabled */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** setTitle */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
