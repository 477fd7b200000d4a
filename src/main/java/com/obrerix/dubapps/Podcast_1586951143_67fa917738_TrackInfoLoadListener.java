/*
 * Receives the result of one remote track-info lookup for the outer podcast screen: loaded stream
 * status goes, with the captured item, to showTrackInfo, and only error codes -3 and -1 store the
 * error string in lastBadHtml.
 */
package com.obrerix.dubapps;

final class Podcast_1586951143_67fa917738_TrackInfoLoadListener
    implements RemoteTrackInfoTask.TrackLoadListener
{

    /**
     * Screen whose lastBadHtml field and showTrackInfo method this listener drives.
     */
    final Podcast_1586951143_67fa917738 outer;
    final AudioItem item;

    @Override
    public final void onError(String errorMsg, int errorType)
    {
        // Only error types -3 and -1 update lastBadHtml. Any other type leaves the previous message
        // in place.
        if (errorType == -3 || errorType == -1)
        {
            outer.lastBadHtml = errorMsg;
        }
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata)
    {
        // Hands the loaded metadata back to the outer activity together with the item captured at
        // construction.
        outer.showTrackInfo(item, metadata);
    }

    Podcast_1586951143_67fa917738_TrackInfoLoadListener(Podcast_1586951143_67fa917738 podcast, AudioItem item)
    {
        outer = podcast;
        this.item = item;
    }
}
