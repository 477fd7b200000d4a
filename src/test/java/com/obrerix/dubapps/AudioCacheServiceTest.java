/*
 * Tests AudioCacheService's downloads, cancelling, errors, removal and the saving, loading and
 * merging of its cache files, by calling its methods and recording every local broadcast the cache
 * and FileDownloader send. Setup registers the cache file, installs a receiver for those actions
 * and starts the service, then clears the broadcasts so each test sees only its own. Robolectric
 * only queues started services, so runStartedServices takes each queued intent and runs it as an
 * IntentService, idling the main looper between them. actions() cuts each broadcast down to the
 * last part of its action, with a STATUS_CHANGE replaced by its STATUS extra, so order can be
 * checked as a list of strings.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Served by FeedServer; the same file under stubs/feedserver is the byte-for-byte reference
     * for the download.
     */
    static final String EPISODE = "http://localhost:8089/audio/episode_1.wav";
    /**
     * Prefix of every extra key the broadcasts carry.
     */
    private static final String EXTRA = "com.obrerix.dubapps.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the broadcasts are delivered.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private FeedServer server;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        server = FeedServer.standard().start();
        // Registered before the service is created, both here and again before the second instance
        // in the save test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // One action for each cache broadcast name, plus the downloader's progress and cancel
        // actions.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"})
            filter.addAction("com.obrerix.dubapps.AudioCache.broadcast." + action);
        filter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.obrerix.dubapps.FileDownloader.broadcast.CANCELLED");
        // An intent carrying categories matches only a filter that has all of them, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = startCache();
        broadcasts.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    private org.robolectric.android.controller.ServiceController<AudioCacheService> controller;

    private AudioCacheService startCache() {
        // Only onCreate runs. After the file is set, the started services are run so the cache has
        // loaded before any test uses it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile("audio_cache.dat");
        runStartedServices();
        return controller.get();
    }

    /** Runs the services the cache has started, as the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Each getNextStartedService call removes one intent from the queue; the loop ends when
        // none is left, including intents queued by the services it runs.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // The cache itself is skipped because the test already holds its instance; every
                // other class is assumed to be an IntentService, hence the unchecked cast.
                if (type != AudioCacheService.class)
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers its posted broadcasts, and anything they start is
            // queued for a later turn of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 200 × 10 ms for work done on other threads, idling the main looper each
        // time; the final assertion reports a timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example "com.obrerix.dubapps.AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED", and a STATUS_CHANGE whose STATUS is QUEUED becomes "QUEUED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            actions.add("STATUS_CHANGE".equals(action) ? intent.getStringExtra(EXTRA + "STATUS") : action);
        }
        return actions;
    }

    private Intent last(String action) {
        // Searches newest first, and matches by suffix so short names such as "ERROR" can be used;
        // on a miss the message lists every action seen.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith(action))
                return broadcasts.get(i);
        throw new AssertionError("no " + action + " in " + actions());
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheOnce() throws Exception {
        // The request is accepted and the status is QUEUED at once, before any service runs.
        assertTrue(cache.requestDownload(EPISODE, false));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(EPISODE));
        runStartedServices();

        List<String> actions = actions();
        // Only QUEUED before DOWNLOADED is ordered; the other actions merely have to appear.
        assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"))
                && actions.indexOf("QUEUED") < actions.indexOf("DOWNLOADED"));
        // The last progress broadcast must report 8124 bytes.
        assertEquals(8124, last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        File file = new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/feedserver/files/audio/episode_1.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE));

        broadcasts.clear();
        // A second request for a cached URI runs no service, only idling the looper; it must end
        // with ALREADY_IN_CACHE and leave no foreground notification behind.
        cache.requestDownload(EPISODE, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        assertNull("no download runs, so no download notification stays", shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aLoadThatEndsAfterSwitchingAwayCanBeAskedForAgain() throws Exception {
        // Writes a cache map to other_cache.dat, then switches to it and straight back, so the
        // load of that file can end after the cache has moved away.
        new AudioCacheMap(10, null).write(app.getFileStreamPath("other_cache.dat"));
        cache.setCurrentFile("other_cache.dat");
        cache.setCurrentFile("audio_cache.dat");
        runStartedServices();
        cache.loadFile("other_cache.dat");
        // Asking for the same file again must start AudioCacheLoader once more rather than being
        // ignored.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        cache.requestDownload(EPISODE, false);
        // The download intent is only taken from the queue, not run.
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(EPISODE);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent is handed to the same downloader instance before handleIntent runs the
        // queued download, so the download sees the cancel.
        org.robolectric.android.controller.IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EPISODE));
        // Neither the final file nor its temporary file may remain.
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
        assertFalse(new File(cache.getTempPath(EPISODE)).exists());
    }

    @Test
    public void aPageOrAMissingFileIsADownloadError() {
        // Each URI gets a fresh broadcast list, must end in ERROR with its own FROM_URI and a
        // non-empty message, and must not count as cached.
        for (String uri : new String[]{"http://localhost:8089/7.html", "http://localhost:8089/audio/missing.wav"}) {
            broadcasts.clear();
            cache.requestDownload(uri, false);
            runStartedServices();
            assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
            Intent error = last("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FROM_URI"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertFalse(cache.isCached(uri));
        }
    }

    @Test
    public void removeFromCacheDeletesTheDownload() throws Exception {
        cache.requestDownload(EPISODE, false);
        runStartedServices();
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(cache.removeFromCache(EPISODE));
        // Deletion finishes on another thread, so this waits for the DELETED broadcast before
        // checking the file.
        await(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals(EPISODE, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void theCacheIsSavedLoadedAndAScreensFileMergedOnce() throws Exception {
        cache.requestDownload(EPISODE, false);
        runStartedServices();
        Thread.sleep(5); // a change in the same millisecond as the last save would not count
        cache.setProgress(EPISODE, 1500);
        // Saves through the static saveCache; running the started services lets the write finish
        // before the file is checked.
        AudioCacheService.saveCache(app, cache);
        runStartedServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A separate map stands for another screen's cache file, holding a second episode marked
        // STOPPED.
        AudioCacheMap screens = new AudioCacheMap(10, null);
        screens.setStatus("http://localhost:8089/audio/episode_2.wav", CacheItem.CacheState.STOPPED);
        screens.write(app.getFileStreamPath("Podcast31601_cache.dat"));

        // The first instance is destroyed and its services run; a new instance built after
        // registering again must read back the download and its progress of 1500.
        controller.destroy();
        runStartedServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService later = startCache();
        assertTrue(later.isCached(EPISODE));
        assertEquals(1500, later.getProgress(EPISODE));
        // Merging adds the second episode's status, keeps the existing download, and the merged
        // file is deleted afterwards.
        later.loadAndMerge("Podcast31601_cache.dat");
        runStartedServices();
        assertEquals(CacheItem.CacheState.STOPPED, later.getStatus("http://localhost:8089/audio/episode_2.wav"));
        assertTrue(later.isCached(EPISODE));
        await(() -> !app.getFileStreamPath("Podcast31601_cache.dat").exists());

        // The same name written again is not loaded a second time: no service is started.
        screens.write(app.getFileStreamPath("Podcast31601_cache.dat"));
        later.loadAndMerge("Podcast31601_cache.dat");
        assertEquals("a merged file is not asked for again", null, shadowOf(app).getNextStartedService());
    }
}
