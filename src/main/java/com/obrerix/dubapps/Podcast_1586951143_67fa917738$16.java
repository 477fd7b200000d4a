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
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Without metadata, artist, album and year are cleared to empty strings. This way the
        // dialog does not show values left from an earlier track.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.gettingTrackInfo = null;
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
