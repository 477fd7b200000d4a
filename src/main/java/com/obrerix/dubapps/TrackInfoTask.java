/*
 * Base for track lookups run as AsyncTasks with no progress type. Listener receives
 * StreamMetadata, and withoutTags adapts a Listener to a MetadataCallback.
 */
package com.obrerix.dubapps;

import android.os.AsyncTask;

/**
 * A lookup of what is known of a track, run off the main thread; its answer comes on the main
 * thread, and none comes once it is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told the result of a lookup: a stream's status, or StreamMetadata.empty() for none. */
    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    /** For a listener that shows no tags: once they are read it gets StreamMetadata.empty(). */
    static MetadataCallback withoutTags(final Listener listener) {
        // The TrackInfo passed in is ignored, even when null, and the listener always gets the
        // shared empty instance.
        return new MetadataCallback() {
            @Override
            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                listener.onTrackInfo(StreamMetadata.empty());
            }
        };
    }
}
