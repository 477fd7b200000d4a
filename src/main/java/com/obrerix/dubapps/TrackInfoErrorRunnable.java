/*
 * Runnable that shows the track-info dialog (id 2) for an audio item whose metadata could not be
 * read, after closing dialog 3 and clearing the player's pending task and item.
 */
package com.obrerix.dubapps;

/**
 * Set track info error.
 */
final class TrackInfoErrorRunnable implements Runnable {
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
	 * 
	 * @param player
	 *            The player.
	 * @param audioitem
	 *            The audio item.
	 */
	TrackInfoErrorRunnable(final Podcast_1587148850_f87dff2596 player,
			final AudioItem audioitem) {
		this.outer = player;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings so no values left over from a
		// previous item are shown.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		this.outer.trackInfoShowing = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Podcast", "Show " + "Track Info",
				"Error (AssetFileDescriptor)");
	}
}
