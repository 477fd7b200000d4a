/*
 * Robolectric tests of the track lookups. AssetInfoTask reads tags from a bundled asset,
 * RemoteTrackInfoTask reads a status page from a local FeedServer, and StreamMetadata.parse is
 * tested on its own. Each async test puts what its callback gives into results, and awaitResult
 * pumps the main looper until an entry arrives. The standard server answers on 8089; tests needing
 * a host without a status page serve an empty temp folder on 8090.
 */
package com.obrerix.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * This list holds metadata objects or "url code" strings, so a test tells success from error
     * by type.
     */
    private final List<Object> results = new ArrayList<>();

    private void awaitResult() throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s, stopping at the first result; the assert fails if
        // none came or several did.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
    }

    private RemoteTrackInfoTask remoteTask() {
        return new RemoteTrackInfoTask(new RemoteTrackInfoTask.TrackLoadListener() {
            @Override
            public void onTrackLoaded(StreamMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        });
    }

    @Test
    public void theAssetLookupReadsATracksTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio304729/playlist_1/low_tone.wav");
        // The tags the device's retriever reads from this file.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Robolectric's retriever returns only metadata registered under an equal DataSource, so
        // the key is built from the same descriptor, offset and length the task is given.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DubApps");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        new AssetInfoTask(new MetadataCallback() {
            @Override
            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                results.add(trackInfo);
            }
        }).execute(asset);
        awaitResult();
        TrackInfo tags = (TrackInfo) results.get(0);
        assertEquals("Low tone", tags.title);
        assertEquals("DubApps", tags.artist);
        assertEquals("Test tones", tags.album);
        assertEquals("2026", tags.year);
    }

    @Test
    public void theStreamLookupReadsTheServersStatusPage() throws Exception {
        FeedServer server = FeedServer.standard().start();
        try {
            remoteTask().execute("http://localhost:8089/live.wav");
            awaitResult();
        } finally {
            server.stop();
        }
        StreamMetadata status = (StreamMetadata) results.get(0);
        // Each value must match the status page the standard FeedServer serves on 8089.
        assertEquals(3, status.currentListeners);
        assertEquals(1, status.status);
        assertEquals(15, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Live tone", status.getStreamTitle());
    }

    @Test
    public void aHostWithoutAStatusPageIsErrorMinusThree() throws Exception {
        // An empty folder serves no status page, and the task reports that as code -3.
        File empty = Files.createTempDirectory("nopage").toFile();
        FeedServer server = new FeedServer(empty, 8090).start();
        try {
            remoteTask().execute("http://localhost:8090/stream");
            awaitResult();
        } finally {
            server.stop();
        }
        assertEquals("http://localhost:8090/stream -3", results.get(0));
    }

    @Test
    public void theScreensListenerRemembersAStreamWithoutAStatusPage() throws Exception {
        File empty = Files.createTempDirectory("nopage").toFile();
        FeedServer server = new FeedServer(empty, 8090).start();
        new AppHost();
        Podcast_1587148850_f87dff2596 screen = Robolectric.buildActivity(Podcast_1587148850_f87dff2596.class).setup().get();
        AudioItem stream = new AudioItem("http://localhost:8090/stream", AudioItem.TrackType.LIVE, "Radio", "");
        try {
            new RemoteTrackInfoTask(new TrackInfoLoadListener(screen, stream)).execute(stream.uri);
            // Same 3 s wait as awaitResult, but it ends once the screen records the url, because
            // this listener reports to the screen instead of to results.
            for (int i = 0; i < 300 && screen.lastBadHtml == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        assertEquals(stream.uri, screen.lastBadHtml);
    }

    @Test
    public void aPageThatIsNotAStatusListIsUnreadable() {
        // Input with no comma-separated fields gives null, and so does a numeric field that fails
        // to parse, such as x in the third place here.
        assertNull(StreamMetadata.parse("<html><body>Not found</body></html>"));
        assertNull(StreamMetadata.parse("1,2,x,4,5,6,title"));
        // The first six fields are numbers and the title is all that follows, commas included, so
        // "A, B" stays whole.
        assertEquals("A, B", StreamMetadata.parse("1,1,1,1,1,64,A, B").getStreamTitle());
    }
}
