/* Stand-in for the support library's FragmentActivity: the members the app calls, on the framework Activity. */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    private LoaderManager loaderManager;

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null)
            loaderManager = new LoaderManager();
        return loaderManager;
    }

    @Override
    protected void onDestroy() {
        if (loaderManager != null)
            loaderManager.destroy();
        super.onDestroy();
    }

    /**
     * This returns the framework FragmentManager, not the support library's own fragment manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
