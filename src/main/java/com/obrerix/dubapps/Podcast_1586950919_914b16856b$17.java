package com.obrerix.dubapps;

final class Podcast_1586950919_914b16856b$17 implements Runnable {
    final /* synthetic */ Podcast_1586950919_914b16856b this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast_1586950919_914b16856b$17(Podcast_1586950919_914b16856b this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    /**
     * Same fields as the metadata result but with no metadata: only title and description come
     * from the item, everything else is blank. Unlike the metadata path, the item is cleared before
     * the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
