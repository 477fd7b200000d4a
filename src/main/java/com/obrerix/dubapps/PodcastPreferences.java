package com.obrerix.dubapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Hosts PodcastPreferencesFragment under the toolbar.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.start(this);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add keeps a single fragment in the container when the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, no support action bar is set here and ab may be null.
        if (toolbar != null)
            setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.release(this);
        Analytics.stop(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Counts a screen view on every start, including returns from the background.
        Analytics.trackScreen(this, "Podcast Settings");
    }

    /*
     * This method will be invoked when a menu item or the app icon (which acts as a menu item) is
     * selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* getItemId() returns the ID for the clicked menu item */
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up button closes this screen; the event is still passed to super.
            finish();   // Respond to the action bar's Up/Home button
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method returns the current play mode chosen by the user in the Preferences Activity or
     * the default value (PlayerType.STREAM) if there is none yet.
     * @param context A context with access to the application's shared preferences.
     * @return the selected play mode.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        // STREAM when no value is stored under DEFAULT_PLAY_MODE.
        PlayerType mode = PlayerType.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null)
            mode = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        return mode;
    }
}
