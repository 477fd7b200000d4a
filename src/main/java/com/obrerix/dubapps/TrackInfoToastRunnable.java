/*
 * Runnable that closes the player's dialog with id 3 and shows a long toast saying track info
 * could not be obtained, changing no other player state.
 */
package com.obrerix.dubapps;

import android.widget.Toast;

/**
 * Track Info Toast.
 */
final class TrackInfoToastRunnable implements Runnable {
	/**
	 * Outer class.
	 */
	final Podcast_1587148850_f87dff2596 outer;

	/**
	 * Constructor
	 * 
	 * @param player
	 *            The player.
	 */
	TrackInfoToastRunnable(final Podcast_1587148850_f87dff2596 player) {
		this.outer = player;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).
				show();
	}
}
