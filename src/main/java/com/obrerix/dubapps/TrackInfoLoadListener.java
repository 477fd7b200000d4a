package com.obrerix.dubapps;

/**
 * TrackInfo load callback.
 */
final class TrackInfoLoadListener implements RemoteTrackInfoTask.TrackLoadListener {
	/**
	 * Outer class
	 */
	final Podcast_1587148850_f87dff2596 outer;
	/**
	 * The audio item.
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
	TrackInfoLoadListener(final Podcast_1587148850_f87dff2596 player,
			final AudioItem audioitem) {
		this.outer = player;
		this.item = audioitem;
	}

	@Override
	public final void onTrackLoaded(
			final StreamMetadata streamMetadata) {
		outer.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}

}
