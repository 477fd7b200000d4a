/*
 * Error path of the same tag lookup: it clears the lookup state and shows dialog 2 from the item's
 * title and description alone.
 */
package com.obrerix.dubapps;

/**
 * Shows track info from the item alone when the metadata cannot be read. Artist, album, year and
 * the shoutcast field are all cleared.
 */
final class Podcast_1586951415_3ba499d676_TrackInfoErrorRunnable implements Runnable {

	final Podcast_1586951415_3ba499d676 outer;
	final AudioItem item;
	
	Podcast_1586951415_3ba499d676_TrackInfoErrorRunnable(Podcast_1586951415_3ba499d676 podcast, AudioItem audioitem) {
		this.outer = podcast;
		this.item = audioitem;
	}
    
    @Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		// Only title and description are available
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// This label tells the fallback apart from the MediaMetadata event that the success path
		// logs with the same category and action.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
