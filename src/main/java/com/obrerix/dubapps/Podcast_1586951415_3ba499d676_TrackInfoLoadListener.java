/*
 * Passes a RemoteTrackInfoTask result to the outer screen for one captured item. Loaded status
 * goes to showTrackInfo, and for codes -3 and -1 the error string is kept in lastBad7Html.
 */
package com.obrerix.dubapps;

/**
 * Listener for a remote track-info load of one item. A successful result is passed back to the
 * outer class together with that item.
 */
final class Podcast_1586951415_3ba499d676_TrackInfoLoadListener implements RemoteTrackInfoTask.TrackLoadListener {

	final Podcast_1586951415_3ba499d676 outer;
	final AudioItem item;
	
	 Podcast_1586951415_3ba499d676_TrackInfoLoadListener(Podcast_1586951415_3ba499d676 podcast, AudioItem audioitem) {
		this.outer = podcast;
		this.item = audioitem;
	}
    
	@Override
	public final void onTrackLoaded(StreamMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only these two codes keep the HTML; any other error is ignored.
		if (code == -3 || code == -1) {
			// Remember the response for these error codes
			outer.lastBad7Html = html;
		}
	}
}
