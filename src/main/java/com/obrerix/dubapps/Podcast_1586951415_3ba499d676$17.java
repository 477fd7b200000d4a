package com.obrerix.dubapps;

/**
 * Shows track info from the item alone when the metadata cannot be read. Artist, album, year and
 * the shoutcast field are all cleared.
 */
final class Podcast_1586951415_3ba499d676$17 implements Runnable {

	final Podcast_1586951415_3ba499d676 this$0;
	final AudioItem item;
	
	Podcast_1586951415_3ba499d676$17(Podcast_1586951415_3ba499d676 podcast1586951415_3ba499d676, AudioItem audioitem) {
		this.this$0 = podcast1586951415_3ba499d676;
		this.item = audioitem;
	}
    
    @Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		// Only title and description are available
		this$0.trackInfoTitle = this.item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
