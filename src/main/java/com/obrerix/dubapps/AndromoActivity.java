package com.obrerix.dubapps;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar with an Up affordance to the
 * parent named by getParentClassNamesArray(), counts the screen for analytics and loads its ads
 * again once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be opened: one of the classes its
     * getParentClassNamesArray() names exists and is not the screen itself. It is static in each
     * screen, so the answer is kept after the first question.
     */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null)
                reachable = activity.getParentClass() != null;
            return reachable;
        }
    }

    /** Sets the screen's layout; called from onCreate before anything is looked up in it. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar's colours when they are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once the screen is up, to load the screen's ads again. */
    public void onDelayedAdLoad() {
    }

    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != getClass())
                    return parent;
            } catch (ClassNotFoundException e) {
                // Try the next name.
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.start(this);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /** Once the screen is built, it is told the toolbar's colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.release(this);
        Analytics.stop(this);
    }

    /**
     * Ends a screen's own onCreateOptionsMenu, once its items are inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    /**
     * Up: a detail screen goes back to the list it came from, any other screen opens its parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity())
                startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
