/*
 * Completes a local tag lookup for one item on the outer screen. It fills the screen's trackInfo
 * fields from the item and the tags, then replaces dialog 3 with dialog 2 and logs an analytics
 * event.
 */
package com.obrerix.dubapps;

/**
 * Shows the track-info dialog once metadata arrives for the item. Title and description always
 * come from the item, never from the metadata.
 */
final class Podcast_1586951415_3ba499d676_TrackInfoCallback implements MetadataCallback {
	
	final Podcast_1586951415_3ba499d676 outer;
	final AudioItem item;

	Podcast_1586951415_3ba499d676_TrackInfoCallback(Podcast_1586951415_3ba499d676 podcast, AudioItem audioitem) {
		this.outer = podcast;
		this.item = audioitem;
	}
    
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed first, so it is gone by the time dialog 2 opens at the end.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}	
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// The scroll is reset so dialog 2 opens at its top, and the lookup fields are cleared
		// before it is shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
