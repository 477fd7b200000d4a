/*
 * Takes the metadata result for one AudioItem and copies it into the outer podcast object's
 * track-info fields. It then replaces dialog 3 with dialog 2 and logs an analytics event. The item
 * supplies the title and description, and info supplies artist, album and year.
 */
package com.obrerix.dubapps;

final class Podcast_1586951143_67fa917738_TrackInfoCallback
    implements MetadataCallback
{

    final Podcast_1586951143_67fa917738 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed first, and dialog 2 is shown only after every track-info field is
        // set, so the dialog reads complete values.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are cleared to empty strings. This way the
        // dialog does not show values left from an earlier track.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset goes back to zero so each track's info opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfo = null;
        outer.showDialog(2);
        // The label "MediaMetadata" tells this path apart from the AssetFileDescriptor error path.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

    /**
     * Both references are final, so one callback always serves exactly one item.
     */
    Podcast_1586951143_67fa917738_TrackInfoCallback(Podcast_1586951143_67fa917738 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }
}
