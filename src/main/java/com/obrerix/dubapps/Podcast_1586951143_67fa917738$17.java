package com.obrerix.dubapps;

final class Podcast_1586951143_67fa917738$17
    implements Runnable
{

    final Podcast_1586951143_67fa917738 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same fields as the metadata path, but no artist, album or year is available. Here
        // The item is cleared before the fields are set rather than after.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label marks the AssetFileDescriptor failure separately from the "MediaMetadata"
        // path.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Podcast_1586951143_67fa917738$17(Podcast_1586951143_67fa917738 podcast, AudioItem item)
    {
        this$0 = podcast;
        val$item = item;
    }
}
