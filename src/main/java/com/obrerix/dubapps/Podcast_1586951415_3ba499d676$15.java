package com.obrerix.dubapps;

/**
 * Listener for a remote track-info load of one item. A successful result is passed back to the
 * outer class together with that item.
 */
final class Podcast_1586951415_3ba499d676$15 implements RemoteTrackInfoTask.TrackLoadListener {

	final Podcast_1586951415_3ba499d676 this$0;
	final AudioItem item;
	
	 Podcast_1586951415_3ba499d676$15(Podcast_1586951415_3ba499d676 podcast1586951415_3ba499d676, AudioItem audioitem) {
		this.this$0 = podcast1586951415_3ba499d676;
		this.item = audioitem;
	}
    
	@Override
	public final void onTrackLoaded(StreamMetadata result) {
		this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only these two codes keep the HTML; any other error is ignored.
		if (code == -3 || code == -1) {
			// Remember the response for these error codes
			this$0.lastBad7Html = html;
		}
	}
}
