package com.obrerix.dubapps;

import android.widget.Toast;

/**
 * Used when no metadata can be obtained at all: removes dialog 3 and shows a toast instead of the
 * track-info dialog.
 */
final class Podcast_1586951415_3ba499d676$18 implements Runnable {

	final Podcast_1586951415_3ba499d676 this$0;
	
	Podcast_1586951415_3ba499d676$18(Podcast_1586951415_3ba499d676 podcast1586951415_3ba499d676) {
		this.this$0 = podcast1586951415_3ba499d676;
	}
    
    @Override
	public final void run() {
        // we can't get any metadata from the file/stream
		this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
