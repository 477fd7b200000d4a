/*
 * Runs when track info cannot be read for an AudioItem. It fills the outer podcast object's
 * track-info fields from the item alone and shows dialog 2 in place of dialog 3. The result
 * matches the metadata callback's null-info branch; only the order of steps and the analytics
 * label differ.
 */
package com.obrerix.dubapps;

final class Podcast_1586951143_67fa917738_TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast_1586951143_67fa917738 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same fields as the metadata path, but no artist, album or year is available. Here
        // The item is cleared before the fields are set rather than after.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // The shoutcast field is emptied on both paths.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The label marks the AssetFileDescriptor failure separately from the "MediaMetadata"
        // path.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Podcast_1586951143_67fa917738_TrackInfoErrorRunnable(Podcast_1586951143_67fa917738 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }
}
