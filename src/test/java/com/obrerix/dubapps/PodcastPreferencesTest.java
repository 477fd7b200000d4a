/*
 * Checks the podcast settings screen: the play-mode preference starts at Stream, and picking the
 * second choice stores DOWNLOAD and updates the summary. Up then finishes the activity. The
 * preference fragment is found by its container id after setup(), and the choice dialog is driven
 * through its ListView.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeStoresItShowsItAndUpCloses() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // Clicking the preference opens its choice dialog, which ShadowDialog keeps as the latest
        // dialog.
        playMode.performClick(fragment.getPreferenceScreen());
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        // Position 1 is the second choice, which the asserts below expect to be the download mode.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        // The framework dismisses through a runnable posted on the dialog's decor view, which
        // Robolectric does not run; dismissing here is what that runnable does.
        choices.dismiss();
        // Idling runs the posted work, so the stored value and summary are current before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download, then play", playMode.getSummary().toString());

        // android.R.id.home is the item id the Up button sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
