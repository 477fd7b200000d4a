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
     * from the item, everything else is blank. Unlike the metadata path, access$4900 runs before
     * the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast_1586950919_914b16856b.access$4700(this.this$0);
        Podcast_1586950919_914b16856b.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast_1586950919_914b16856b.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
