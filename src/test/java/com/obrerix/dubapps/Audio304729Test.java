/*
 * Drives the Audio304729 player screen against a local feed server, checking its track list,
 * transport buttons, repeat and shuffle, seek bar, track info dialog, menu and the list it saves.
 * Every test starts with a fresh FeedServer, a fresh AppHost and the screen already open. After
 * any action that may start a service, the test calls host.runStartedServices before asserting, so
 * playback and list work have settled. Player state is read from host.audio rather than from the
 * screen's views, except for the title and button visibility.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class Audio304729Test {

    /**
     * Created fresh for each test; its audio field is where playback state, track index, position,
     * repeat mode and play order are read, and tagAsset sets a file's tags before the info dialog
     * reads them.
     */
    private AppHost host;
    private FeedServer server;
    private ActivityController<Audio304729> controller;
    private Audio304729 screen;

    @Before
    public void start() throws Exception {
        // The server must be up before the screen opens, because the list's last rows are the
        // feed's episodes.
        server = FeedServer.standard().start();
        host = new AppHost();
        open();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void open() {
        // setup runs create, start and resume. The services the screen started while opening are
        // then run, so its list is loaded before a test touches it.
        controller = Robolectric.buildActivity(Audio304729.class).setup();
        screen = controller.get();
        host.runStartedServices();
    }

    private void reopen() {
        // A full teardown makes the next open build a new instance that must restore its state
        // from storage. Services started during the teardown run before the new screen opens, so
        // their work is finished first.
        controller.pause().stop().destroy();
        host.runStartedServices();
        open();
    }

    private AbsListView rows() {
        // The list is the first child of the recycler view group; the cast holds only while that
        // child is an AbsListView.
        return (AbsListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The row of the list at the position, as the list shows it. */
    private View row(int position) {
        AbsListView rows = rows();
        // Passing a null convertView makes the adapter build a fresh row, so any position can be
        // fetched and clicked even when it is not laid out on screen.
        return rows.getAdapter().getView(position, null, rows);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void opensFromHomeAndListsEveryTrack() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Taps the home entry carrying this screen's title; the started intent is checked by class
        // name only, because Robolectric does not launch it.
        HomeAndPdfTest.tap(home, home.getString(R.string.Audio304729_activity_title));
        assertEquals(Audio304729.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        AbsListView rows = rows();
        // Six rows in all: row 0 is the first asset tone and row 5 the second feed episode.
        assertEquals(6, rows.getCount());
        assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone podcast: feed episode 2", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheTransportButtonsControlIt() {
        // A row click does not go through click(), so the started services are run by hand.
        row(0).performClick();
        host.runStartedServices();
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Low tone", title());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals("Middle tone", title());
        click(R.id.prev);
        assertEquals("Low tone", title());
        // Stop is a menu item rather than a button, hence clickMenuItem and the manual service
        // run.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void playWithNoChosenTrackPlaysTheFirst() {
        // With no row chosen, play starts at index 0, the first track.
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Low tone", title());
    }

    @Test
    public void nextPastTheLastTrackFollowsTheRepeatMode() {
        row(5).performClick();
        host.runStartedServices();
        // Index 5 is the last of the six rows; without repeat, next leaves the index there.
        click(R.id.next);
        assertEquals("without repeat the last track stays", 5, host.audio.currentTrackIndex);
        // Two taps move repeat from off to current song and then to all songs, the order the toast
        // test shows; with all repeating, next from index 5 wraps to index 0.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.next);
        assertEquals("Low tone", title());
    }

    @Test
    public void repeatAndShuffleCycleAndAreRestored() {
        // Repeat cycles off, current song, all songs, and back to off; each tap is checked through
        // the toast it shows.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // The modes set before reopening must come back. They are checked on host.audio only after
        // a row is played, since that is when the player receives them.
        reopen();
        row(0).performClick();
        host.runStartedServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.PlayOrder.SHUFFLE, host.audio.getPlayOrder());
        // A third tap from all songs returns to off, proving the cycle goes on from the restored
        // mode.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        row(1).performClick();
        host.runStartedServices();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; idling the main looper
        // lets any posted seek run before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, host.audio.getPosition());
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        // Row 2 is high_tone.wav, so these tags belong to the row whose menu is opened next.
        host.tagAsset("Audio304729/playlist_1/high_tone.wav", "High tone", "DubApps", "Test tones", "2026");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Building the context menu on the detached row fills the builder through the screen's own
        // menu code; its first item must be track info.
        row(2).createContextMenu(menu);
        MenuItem trackInfo = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
        screen.onContextItemSelected(trackInfo);
        // The tags are read off the main thread, so this polls up to 200 times at 10 ms, idling
        // the main looper each time, until the latest dialog has its artist field.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        // A timeout shows up here as a failed assertion.
        assertNotNull(info.findViewById(R.id.artist_text));
        assertEquals("High tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("DubApps", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void menuRefreshAndGoToCurrentTrack() {
        // Before anything has played, go to current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        // Refresh must leave the stored status SAVED and still show all six rows.
        assertEquals(PlaylistStatus.SAVED, Audio304729_PlaylistManager.readStatus(screen));
        assertEquals(6, rows().getCount());
    }

    @Test
    public void theListIsSavedAndLoadedBackWhenTheScreenIsOpenedAgain() throws Exception {
        // With the server stopped, the feed cannot be fetched, so six rows after reopening prove
        // the episodes came from Audio304729_playlist.json.
        server.stop();
        reopen();
        assertTrue(screen.getFileStreamPath("Audio304729_playlist.json").exists());
        assertEquals("the feed's episodes come from the saved list", 6, rows().getCount());
        // Restarted so the @After stop finds a running server, as in the other tests.
        server = FeedServer.standard().start();
    }
}
