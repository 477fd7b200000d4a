package com.obrerix.dubapps;

final class Podcast_1586951143_67fa917738$15
    implements RemoteTrackInfoTask.TrackLoadListener
{

    final Podcast_1586951143_67fa917738 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String errorMsg, int errorType)
    {
        // Only error types -3 and -1 update lastBadHtml. Any other type leaves the previous message
        // in place.
        if (errorType == -3 || errorType == -1)
        {
            this$0.lastBadHtml = errorMsg;
        }
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata)
    {
        // Hands the loaded metadata back to the outer activity together with the item captured at
        // construction.
        this$0.showTrackInfo(val$item, metadata);
    }

    Podcast_1586951143_67fa917738$15(Podcast_1586951143_67fa917738 podcast, AudioItem item)
    {
        this$0 = podcast;
        val$item = item;
    }
}
