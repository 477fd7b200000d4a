/*
 * Listener for one remote track info load of an audio item. A successful load hands the item and
 * its metadata to outer.showTrackInfo. An error with status -3 or -1 only stores its message in
 * outer.lastInvalidHtml.
 */
package com.obrerix.dubapps;

/**
 * Handles one load for item.
 */
final class Podcast_1586950919_914b16856b_TrackInfoLoadListener implements RemoteTrackInfoTask.TrackLoadListener {
    final Podcast_1586950919_914b16856b outer;
    final AudioItem item;

    Podcast_1586950919_914b16856b_TrackInfoLoadListener(Podcast_1586950919_914b16856b outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata result) {
        // The item captured at construction is passed along, so the dialog describes the item the
        // load was started for.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Other error statuses leave lastInvalidHtml unchanged, and nothing else happens.
        if ((status == -3) || (status == -1)) {
            this.outer.lastInvalidHtml = message;
        }
    }
}
