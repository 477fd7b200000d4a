package com.obrerix.dubapps;

/**
 * Shows the track-info dialog once metadata arrives for the item. Title and description always
 * come from the item, never from the metadata.
 */
final class Podcast_1586951415_3ba499d676$16 implements MetadataCallback {
	
	final Podcast_1586951415_3ba499d676 this$0;
	final AudioItem item;

	Podcast_1586951415_3ba499d676$16(Podcast_1586951415_3ba499d676 podcast1586951415_3ba499d676, AudioItem audioitem) {
		this.this$0 = podcast1586951415_3ba499d676;
		this.item = audioitem;
	}
    
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}	
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
