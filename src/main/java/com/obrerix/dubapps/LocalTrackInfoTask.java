/*
 * Reads the title, artist, album and year of one track with MediaMetadataRetriever on a background
 * thread. It then hands the result to its MetadataCallback on the main thread, or null when the
 * source cannot be opened.
 */
package com.obrerix.dubapps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file on the device or on the web.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final MetadataCallback callback;

    public LocalTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /** For a listener that shows no tags: it gets StreamMetadata.empty() once they are read. */
    public LocalTrackInfoTask(TrackInfoTask.Listener listener) {
        this(withoutTags(listener));
    }

    /** The tags the retriever has read from its source; null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Each field is whatever the retriever returns for its key, which is null when the source
        // has no such tag.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers, here an empty map;
            // anything else is treated as a local path.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://"))
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            else
                retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever's native resources are always
            // freed.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread after doInBackground, passing its result unchanged.
        callback.onTrackInfoLoaded(trackInfo);
    }
}
