package com.obrerix.dubapps;

final class Podcast_1586951143_67fa917738$16
    implements MetadataCallback
{

    final Podcast_1586951143_67fa917738 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        this$0.removeDialog(3);
        Podcast_1586951143_67fa917738.access$4700(this$0);
        this$0.trackTitle = val$item.title;
        // Without metadata, artist, album and year are cleared to empty strings. This way the
        // dialog does not show values left from an earlier track.
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Podcast_1586951143_67fa917738.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast_1586951143_67fa917738.access$4900(this$0);
        this$0.showDialog(2);
        // The label "MediaMetadata" tells this path apart from the AssetFileDescriptor error path.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

    Podcast_1586951143_67fa917738$16(Podcast_1586951143_67fa917738 podcast, AudioItem item)
    {
        this$0 = podcast;
        val$item = item;
    }
}
