package com.obrerix.dubapps;

final class Podcast_1586950919_914b16856b$16 implements MetadataCallback {
    final /* synthetic */ Podcast_1586950919_914b16856b this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast_1586950919_914b16856b$16(Podcast_1586950919_914b16856b this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    /**
     * Blank strings replace missing metadata so no field keeps the previous track's values.
     * trackInfoShoutcast is always cleared.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
