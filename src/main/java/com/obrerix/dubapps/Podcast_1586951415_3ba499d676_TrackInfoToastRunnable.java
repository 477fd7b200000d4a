/*
 * Runs when neither tags nor stream status can be read: it removes dialog 3 and shows a long
 * toast, and dialog 2 is never opened on this path.
 */
package com.obrerix.dubapps;

import android.widget.Toast;

/**
 * Used when no metadata can be obtained at all: removes dialog 3 and shows a toast instead of the
 * track-info dialog.
 */
final class Podcast_1586951415_3ba499d676_TrackInfoToastRunnable implements Runnable {

	final Podcast_1586951415_3ba499d676 outer;
	
	Podcast_1586951415_3ba499d676_TrackInfoToastRunnable(Podcast_1586951415_3ba499d676 podcast) {
		this.outer = podcast;
	}
    
    @Override
	public final void run() {
        // we can't get any metadata from the file/stream
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
