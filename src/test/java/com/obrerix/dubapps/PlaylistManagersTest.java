/*
 * Drives each screen's playlist manager, an IntentService, directly and checks the answers it
 * broadcasts locally. MANAGERS describes each manager by its class, playlist key, static accessors
 * for the base and current Playlist, and expected track count; PodcastScreensTest reuses these
 * entries by index. A test calls listen() to collect a manager's broadcasts into answers, and
 * request() then sends one action intent. request() handles the intent on the test thread and
 * idles the main looper so the queued broadcasts arrive. The usual order is LOAD with nothing
 * saved, set a base list, EXPAND it from the feed server started before each test (which also
 * saves the list), then LOAD the saved JSON back.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Every extra key the managers read or write starts with this prefix, e.g. EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.obrerix.dubapps.PlaylistManager.extra.";

    /** A screen's playlist manager, as the screen reaches it. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final String key;
        /**
         * This is the static setter for the manager's base playlist, which EXPAND fills; the tests
         * pass null to clear it.
         */
        final Consumer<Playlist> setBase;
        /**
         * This is the static getter for the playlist the manager last expanded or loaded.
         */
        final Supplier<Playlist> current;
        /**
         * This is the number of tracks the manager's playlist holds after expanding its feed.
         */
        final int tracks;
        /** The served feed of the screen's list. */
        final String feed;

        Manager(Class<? extends IntentService> type, String key, Consumer<Playlist> setBase, Supplier<Playlist> current, int tracks) {
            this.type = type;
            // The screen name is the class's simple name without the _PlaylistManager suffix, e.g.
            // Podcast31601_PlaylistManager gives Podcast31601; it prefixes actions, resource names
            // and file names.
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
            this.key = key;
            this.setBase = setBase;
            this.current = current;
            this.tracks = tracks;
            // Audio304729 reads tones.xml; any other name is lowercased and loses a trailing
            // underscore plus ten hex digits, so Podcast_1586950919_914b16856b gives
            // podcast_1586950919.xml and Podcast31601 gives podcast31601.xml.
            this.feed = screen.equals("Audio304729") ? "tones.xml" : screen.toLowerCase().replaceAll("_[0-9a-f]{10}$", "") + ".xml";
        }

        String screenTitle(Context context) {
            // The string is looked up by name at run time; if <screen>_activity_title is missing,
            // getIdentifier returns 0 and getString throws Resources.NotFoundException.
            return context.getString(context.getResources().getIdentifier(screen + "_activity_title", "string", context.getPackageName()));
        }
    }

    /**
     * Order matters because PodcastScreensTest picks entries 1 to 5 by position, and the
     * single-manager tests below use entries 1 and 5.
     */
    static final Manager[] MANAGERS = {
            new Manager(Audio304729_PlaylistManager.class, "Audio304729/playlist_1",
                    Audio304729_PlaylistManager::setLoadedPlaylist, Audio304729_PlaylistManager::getLoadedPlaylist, 6),
            new Manager(Podcast31601_PlaylistManager.class, "Podcast31601/podcast_playlist_4",
                    Podcast31601_PlaylistManager::setCurrentPlaylist, Podcast31601_PlaylistManager::getCurrentPlaylist, 4),
            new Manager(Podcast_1586950919_914b16856b_PlaylistManager.class, "Podcast_1586950919_914b16856b/podcast_playlist_3",
                    Podcast_1586950919_914b16856b_PlaylistManager::setCurrentPlaylist, Podcast_1586950919_914b16856b_PlaylistManager::getCurrentPlaylist, 4),
            new Manager(Podcast_1586951143_67fa917738_PlaylistManager.class, "Podcast_1586951143_67fa917738/podcast_playlist_2",
                    Podcast_1586951143_67fa917738_PlaylistManager::setCurrentPlaylist, Podcast_1586951143_67fa917738_PlaylistManager::getCurrentPlaylist, 4),
            new Manager(Podcast_1586951415_3ba499d676_PlaylistManager.class, "Podcast_1586951415_3ba499d676/podcast_playlist_6",
                    Podcast_1586951415_3ba499d676_PlaylistManager::setLoadedPlaylist, Podcast_1586951415_3ba499d676_PlaylistManager::getLoadedPlaylist, 4),
            new Manager(Podcast_1587148850_f87dff2596_PlaylistManager.class, "Podcast_1587148850_f87dff2596/podcast_playlist_8",
                    Podcast_1587148850_f87dff2596_PlaylistManager::setCurrentPlaylist, Podcast_1587148850_f87dff2596_PlaylistManager::getCurrentPlaylist, 4),
    };

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts caught by every receiver that listen() registers, in delivery order; request()
     * clears it before each request.
     */
    private final List<Intent> answers = new ArrayList<>();
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        // A server is started before each test so EXPAND can fetch the screen's feed, and
        // stopServer stops whichever instance server then holds.
        server = FeedServer.standard().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void listen(Manager manager) {
        IntentFilter filter = new IntentFilter();
        // All five answers a manager can send are registered, so request() sees failures as well
        // as successes.
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction("com.obrerix.dubapps." + manager.screen + ".PlaylistManager.broadcast." + answer);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** Runs one request through the manager and returns its first answer. */
    private Intent request(Manager manager, String action, Intent extras) {
        // The list is cleared first so that index 0 is this request's first answer and index 1 its
        // second, as the expand test reads both.
        answers.clear();
        Intent intent = new Intent(app, manager.type).setAction("com.obrerix.dubapps." + manager.screen + ".PlaylistManager.action." + action);
        intent.putExtras(extras);
        // Calling create() and then handleIntent() runs the service's work synchronously on the
        // test thread rather than on the service's worker thread.
        Robolectric.buildIntentService(manager.type, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a handler on the main looper, so no receiver has
        // run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If the manager sent no answer, this throws IndexOutOfBoundsException.
        return answers.get(0);
    }

    private static String answer(Intent intent) {
        // This keeps the text after the last dot, e.g. ...broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    /**
     * maxAge is in milliseconds; the tests pass 86400000 (one day) so a list saved moments earlier
     * counts as fresh.
     */
    private Intent load(Manager manager, long maxAge) {
        return request(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", manager.screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Intent expand(Manager manager) {
        // The four track arrays are found by name from the screen prefix, e.g.
        // Podcast31601_track_files; a missing array gives id 0.
        int files = app.getResources().getIdentifier(manager.screen + "_track_files", "array", app.getPackageName());
        // SAVE_AFTER_EXPANDING makes the manager answer twice, first PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        return request(manager, "EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(manager.screen + "_track_titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(manager.screen + "_track_descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(manager.screen + "_track_types", "array", app.getPackageName()))
                .putExtra(EXTRA + "FILENAME", manager.screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void eachManagerExpandsItsFeedSavesAndLoadsTheListBack() {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // No file exists yet, so the first load must report NOT_FOUND; each manager writes its
            // own file, so earlier loop passes do not interfere.
            Intent notLoaded = load(manager, 86400000L);
            assertEquals(manager.screen, "PLAYLIST_NOT_LOADED", answer(notLoaded));
            assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

            // EXPAND works on a base playlist, so an empty one with the manager's key and screen
            // is set first.
            manager.setBase.accept(new Playlist.PlaylistBuilder(manager.key, manager.screen).build());
            Intent expanded = expand(manager);
            assertEquals(manager.screen, "PLAYLIST_EXPANDED", answer(expanded));
            assertEquals(manager.key, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // This second answer is the save that SAVE_AFTER_EXPANDING asked for.
            assertEquals("PLAYLIST_SAVED", answer(answers.get(1)));
            Playlist fresh = manager.current.get();
            assertEquals(manager.tracks, fresh.size());
            // Every screen's feed ends on the same served episode file, so one URI is checked for
            // all managers.
            assertEquals("http://localhost:8089/audio/episode_2.wav", fresh.getItem(fresh.size() - 1).uri);
            assertTrue(new File(app.getFilesDir(), manager.screen + "_playlist.json").exists());

            // Clearing the in-memory list shows that the next load really reads the saved file.
            manager.setBase.accept(null);
            assertEquals("PLAYLIST_LOADED", answer(load(manager, 86400000L)));
            Playlist loaded = manager.current.get();
            assertEquals(manager.key, loaded.id);
            // Each track is compared at the same index, so the loaded list must keep the expanded
            // list's order and contents.
            for (int i = 0; i < fresh.size(); i++)
                assertTrue(fresh.getItem(i).matches(loaded.getItem(i)));
        }
    }

    @Test
    public void aSavedListOlderThanTheMaxAgeIsStale() throws Exception {
        Manager manager = MANAGERS[1];
        listen(manager);
        manager.setBase.accept(new Playlist.PlaylistBuilder(manager.key, manager.screen).build());
        expand(manager);
        // The 20 ms sleep makes the saved file older than the 10 ms max age used next.
        Thread.sleep(20);
        Intent stale = load(manager, 10);
        assertEquals("PLAYLIST_NOT_LOADED", answer(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // With a max age of 0 the same file loads, so 0 sets no age limit.
        assertEquals("PLAYLIST_LOADED", answer(load(manager, 0)));
    }

    @Test
    public void anUnreadableSavedListIsAnErrorLoading() throws Exception {
        for (Manager manager : MANAGERS) {
            listen(manager);
            // MODE_PRIVATE replaces any earlier content, so the file holds only text that is not a
            // saved list.
            try (FileOutputStream out = app.openFileOutput(manager.screen + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("not a list".getBytes(StandardCharsets.UTF_8));
            }
            Intent notLoaded = load(manager, 0);
            assertEquals(manager.screen, "PLAYLIST_NOT_LOADED", answer(notLoaded));
            // Unreadable content gives ERROR_LOADING, a status distinct from NOT_FOUND and STALE.
            assertEquals(manager.screen, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandWithoutABaseListOrWithAnUnreachableFeedIsAnError() throws Exception {
        Manager manager = MANAGERS[5];
        listen(manager);
        // In the first case the server is running but no base list is set.
        manager.setBase.accept(null);
        Intent error = expand(manager);
        assertEquals("ERROR", answer(error));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        // In the second case a base list is set but no server is running to fetch from.
        server.stop();
        manager.setBase.accept(new Playlist.PlaylistBuilder(manager.key, manager.screen).build());
        error = expand(manager);
        assertEquals("ERROR", answer(error));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The server is restarted so that stopServer finds a running instance after the test.
        server = FeedServer.standard().start();
    }

    @Test
    public void feedParsingKeepsEpisodesWithAnEnclosure() throws Exception {
        // The first item has no enclosure and must be dropped; only the second one counts as an
        // episode.
        String feed = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<item><title>Trailer</title><description>No audio</description></item>"
                + "<item><title>One</title><description>First</description><pubDate>Fri, 11 Dec 2026 09:00:00 +0000</pubDate>"
                + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://host/one.mp3\" length=\"100\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        List<AudioItem> episodes = FeedReader.parseEpisodes(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, episodes.size());
        AudioItem one = episodes.get(0);
        assertEquals("http://host/one.mp3", one.uri);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        assertEquals("Fri, 11 Dec 2026 09:00:00 +0000", one.date);
        // The duration 1:02:03 is read as seconds: 1*3600 + 2*60 + 3 = 3723.
        assertEquals(3723, one.duration);
        assertTrue(one.isRemote());
    }
}
