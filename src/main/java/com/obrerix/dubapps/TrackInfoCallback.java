package com.obrerix.dubapps;

/**
 * Shows the track info once its metadata has been read.
 */
final class TrackInfoCallback implements MetadataCallback
{
	/**
	 * Outer class.
	 */
	final Podcast_1587148850_f87dff2596 outer;
	/**
	 * Audio item.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * @param player The player.
	 * @param audioitem The audio item.
	 */
	TrackInfoCallback(final Podcast_1587148850_f87dff2596 player,
			final AudioItem audioitem) {
		this.outer = player;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(
			final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks the artist, album and year, so values from an earlier track are
		// never shown.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		this.outer.trackInfoShowing = true;
		outer.pendingTrackInfoItem = null;
		this.outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show " + "Track Info", "MediaMetadata");
	}
}
