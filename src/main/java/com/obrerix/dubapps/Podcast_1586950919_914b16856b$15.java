package com.obrerix.dubapps;

/**
 * Handles one load for val$item.
 */
final class Podcast_1586950919_914b16856b$15 implements RemoteTrackInfoTask.TrackLoadListener {
    final /* synthetic */ Podcast_1586950919_914b16856b this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast_1586950919_914b16856b$15(Podcast_1586950919_914b16856b this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Other error statuses leave lastInvalidHtml unchanged, and nothing else happens.
        if ((status == -3) || (status == -1)) {
            this.this$0.lastInvalidHtml = message;
        }
    }
}
