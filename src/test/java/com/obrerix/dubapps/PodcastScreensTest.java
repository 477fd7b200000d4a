/*
 * Runs the same checks on every podcast list screen and its episode screen, with one parameter row
 * per screen that also pairs it with its PlaylistManagersTest entry. Before each test the stub
 * feed files are copied to a temporary directory, so a test can rewrite a feed without touching
 * the originals, and a FeedServer serves that copy. The list screen is then opened.
 * host.runStartedServices() is called after every action that may start a service, before the
 * checks on host.audio and host.cache. Rows come from the list's adapter, and long-press menus are
 * built with ContextMenuBuilder, so screens are driven through their own click and menu handlers.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import feedserver.FeedServer;

/** The jobs every podcast screen and its episode screen offer, tried on each of them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * name = "{0}" labels each run with the first element of its row, the screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the screen name, list activity, episode activity and manager; the manager
        // must belong to the same screen, since manager.feed names the file a test rewrites.
        return Arrays.asList(new Object[][]{
                {"Podcast31601", Podcast31601.class, Podcast31601_Episode.class, PlaylistManagersTest.MANAGERS[1]},
                {"Podcast_1586950919_914b16856b", Podcast_1586950919_914b16856b.class, Podcast_1586950919_914b16856b_Episode.class, PlaylistManagersTest.MANAGERS[2]},
                {"Podcast_1586951143_67fa917738", Podcast_1586951143_67fa917738.class, Podcast_1586951143_67fa917738_Episode.class, PlaylistManagersTest.MANAGERS[3]},
                {"Podcast_1586951415_3ba499d676", Podcast_1586951415_3ba499d676.class, Podcast_1586951415_3ba499d676_Episode.class, PlaylistManagersTest.MANAGERS[4]},
                {"Podcast_1587148850_f87dff2596", Podcast_1587148850_f87dff2596.class, Podcast_1587148850_f87dff2596_Episode.class, PlaylistManagersTest.MANAGERS[5]},
        });
    }

    private final Class<? extends Activity> listScreen;
    private final Class<? extends Activity> episodeScreen;
    private final PlaylistManagersTest.Manager manager;
    private AppHost host;
    /**
     * This is the temporary copy of the stub feed files, served for this test only.
     */
    private File served;
    private FeedServer server;
    /**
     * The controller is kept so a test can stop or destroy the list and drive its lifecycle.
     */
    private ActivityController<? extends Activity> controller;
    private Activity list;

    public PodcastScreensTest(String name, Class<? extends Activity> listScreen, Class<? extends Activity> episodeScreen,
                              PlaylistManagersTest.Manager manager) {
        this.listScreen = listScreen;
        this.episodeScreen = episodeScreen;
        this.manager = manager;
    }

    @Before
    public void start() throws Exception {
        // A new directory for each test keeps one test's feed edits from reaching the next.
        served = Files.createTempDirectory("served").toFile();
        // The path is relative, so tests must run with the project directory as the working
        // directory.
        Path from = new File("stubs/feedserver/files").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields the root first and parents before their children, so each
            // directory is copied as an empty directory before its files; the root resolves to the
            // empty temporary directory, which REPLACE_EXISTING lets it replace.
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, served.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // This serves the copied files on the fixed port FeedServer.PORT.
        server = new FeedServer(served, FeedServer.PORT).start();
        host = new AppHost();
        openList();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void openList() {
        // setup() runs the list through resume, and the started services then run so its playlist
        // is in place before rows are read.
        controller = Robolectric.buildActivity(listScreen).setup();
        list = controller.get();
        host.runStartedServices();
    }

    private AbsListView rows() {
        // The row list is the first child of the R.id.recycler container.
        return (AbsListView) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int position) {
        AbsListView rows = rows();
        // Passing a null convertView builds a new row from the adapter's current state, so the row
        // need not be on screen and shows any change of state.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Activity openEpisode(int position) {
        // The row's click starts the episode screen; the started intent is taken from the shadow
        // and used to build that screen.
        row(position).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeScreen.getName(), open.getComponent().getClassName());
        // The episode screen gets the row position as TRACK_INDEX; the default of -1 makes the
        // check fail if the extra is absent.
        assertEquals(position, open.getIntExtra("TRACK_INDEX", -1));
        Activity episode = Robolectric.buildActivity(episodeScreen, open).setup().get();
        host.runStartedServices();
        return episode;
    }

    private static void click(Activity screen, int id, AppHost host) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** The titles of the long-press menu of a row. */
    private List<String> rowMenu(int position) {
        // The row's long-press handler fills whatever ContextMenu it is given, so a real builder
        // collects the items.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private void pickRowMenu(int position, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(list.getString(titleResId))) {
                // The chosen item goes to the list's own handler, as a long-press selection would.
                list.onContextItemSelected(item);
                host.runStartedServices();
                return;
            }
        }
        // The failure message lists the titles the row did offer.
        throw new AssertionError("no " + list.getString(titleResId) + " in " + rowMenu(position));
    }

    @Test
    public void theListShowsTheEpisodesRefreshesAndIsKept() throws Exception {
        // Each screen's served feed has four episodes at the start.
        assertEquals(4, rows().getCount());
        assertEquals(list.getString(ThemeHelper.getThemeRes(list)), list.getTitle().toString());

        String feed = new String(Files.readAllBytes(new File(served, manager.feed).toPath()), "UTF-8");
        // A new item is inserted before the first one, so after the refresh the feed has five
        // episodes.
        Files.write(new File(served, manager.feed).toPath(), feed.replaceFirst("<item>",
                "<item><title>New episode</title><enclosure url=\"http://localhost:8089/audio/episode_1.wav\"/></item><item>")
                .getBytes("UTF-8"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertEquals(5, rows().getCount());

        // The server is stopped before reopening, so five rows can only come from the saved list
        // and not from a new fetch.
        server.stop();
        controller.pause().stop().destroy();
        // Services started while the list shuts down are run before it is reopened.
        host.runStartedServices();
        openList();
        assertEquals("the refreshed list is loaded back", 5, rows().getCount());
        // The server is restarted so that stop() finds a running instance after the test.
        server = new FeedServer(served, FeedServer.PORT).start();
    }

    @Test
    public void anEpisodeOpensWithItsTitlePlaceDateAndDescription() {
        // Position 2 is the third row, hence "3 of 4" in the track text.
        Activity episode = openEpisode(2);
        assertEquals(manager.screenTitle(list) + ": feed episode 1", text(episode, R.id.title_text));
        assertEquals("3 of 4", text(episode, R.id.track_text));
        // Only the date's presence is checked, not its text.
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 1 of the " + manager.screenTitle(list).toLowerCase() + " feed.", text(episode, R.id.description_text));
    }

    @Test
    public void theEpisodeStreamsPausesAndSeeks() {
        Activity episode = openEpisode(0);
        click(episode, R.id.play, host);
        assertTrue(host.audio.isStreaming());
        assertEquals(0, host.audio.currentTrackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(list.getString(R.string.status_streaming), text(episode, R.id.status_text));
        assertEquals("the list shows the row's new state", list.getString(R.string.status_playing),
                ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly, with progress 20000 marked as coming from the user and
        // then the end of the drag, in the order a real touch sends them.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        // A tolerance of 100 allows for small drift in the reported position.
        assertEquals(20000, host.audio.getPosition(), 100);

        click(episode, R.id.pause, host);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Opening a second episode while the first is paused checks that downloading it does not
        // take over the paused place of 20000.
        Activity other = openEpisode(1);
        shadowOf(other).clickMenuItem(R.id.download);
        host.runStartedServices();
        assertTrue(host.cache.isCached("http://localhost:8089/audio/episode_2.wav"));
        assertTrue("the paused episode's place is not the downloaded one's", host.cache.getProgress("http://localhost:8089/audio/episode_2.wav") < 20000);
    }

    @Test
    public void inDownloadModeTheEpisodeIsDownloadedThenPlayedFromTheFile() throws Exception {
        // commit() writes synchronously, so the download mode is stored before the episode screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = openEpisode(1);
        click(episode, R.id.play, host);
        // A second run lets work started during the first run finish before the checks.
        host.runStartedServices();
        assertTrue(host.cache.isCached("http://localhost:8089/audio/episode_2.wav"));
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isPlayingLocalFile());
        assertEquals(1, host.audio.currentTrackIndex);

        // From here AsyncTasks run inline on the calling thread, so work the list starts on
        // restart finishes before the next check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.stop().start();
        host.runStartedServices();
        assertTrue("on mobile data the list still knows the file", host.cache.isCached("http://localhost:8089/audio/episode_2.wav"));

        shadowOf(episode).clickMenuItem(R.id.stop);
        shadowOf(episode).clickMenuItem(R.id.delete);
        // The loop waits up to 200 × 10 ms = 2 s for the delete, running services on each pass, as
        // the delete may finish after the click returns.
        for (int i = 0; i < 200 && host.cache.isCached("http://localhost:8089/audio/episode_2.wav"); i++) {
            Thread.sleep(10);
            host.runStartedServices();
        }
        assertFalse(host.cache.isCached("http://localhost:8089/audio/episode_2.wav"));
    }

    @Test
    public void theEpisodeMenuStopsRewindsAndOpensSettings() {
        Activity episode = openEpisode(0);
        click(episode, R.id.play, host);
        // Seeking straight to 15000 gives the rewind a place to go back from.
        host.audio.seekTo(15000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.runStartedServices();
        assertEquals(0, host.audio.getPosition(), 100);
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(host.audio.isStopped());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRowMenuOffersWhatTheEpisodeAllows() {
        // Only the first row's menu is read, before anything plays.
        List<String> offered = rowMenu(0);
        assertTrue(offered.toString(), offered.contains(list.getString(R.string.audio_context_menu_stream)));
        assertFalse("downloads in the list are off", offered.contains(list.getString(R.string.audio_context_menu_download)));
        assertFalse(offered.contains(list.getString(R.string.audio_context_menu_share)));
        assertFalse(offered.contains(list.getString(R.string.audio_context_menu_track_info)));

        // Each pick runs the started services, so the player state can be checked right after.
        pickRowMenu(0, R.string.audio_context_menu_stream);
        assertTrue(host.audio.isPlaying());
        pickRowMenu(0, R.string.audio_context_menu_pause);
        assertTrue(host.audio.isPaused());
        pickRowMenu(0, R.string.audio_context_menu_stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theTransportButtonsAndOptionsMenuControlTheList() throws Exception {
        // Before anything plays there is no current track, and the screen says so in a toast.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        click(list, R.id.play, host);
        assertTrue(host.audio.isPlaying());
        assertEquals(0, host.audio.currentTrackIndex);
        pickRowMenu(0, R.string.audio_context_menu_stream);
        // Next moves playback from track 0 to track 1.
        click(list, R.id.next, host);
        assertEquals(1, host.audio.currentTrackIndex);
        click(list, R.id.pause, host);
        assertTrue(host.audio.isPaused());
        click(list, R.id.play, host);
        assertTrue(host.audio.isPlaying());
        click(list, R.id.stop, host);
        assertTrue(host.audio.isStopped());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        // onClick is found by reflection because list is typed only as Activity; the view carries
        // only the repeat indicator's id.
        list.getClass().getMethod("onClick", View.class).invoke(list, repeat);
        assertEquals("the repeat button goes on from all tracks to off", Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
