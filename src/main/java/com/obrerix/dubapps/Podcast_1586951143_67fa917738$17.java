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
        // access$4900 runs before the fields are set rather than after.
        this$0.removeDialog(3);
        Podcast_1586951143_67fa917738.access$4700(this$0);
        Podcast_1586951143_67fa917738.access$4900(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Podcast_1586951143_67fa917738.access$4500(this$0);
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
