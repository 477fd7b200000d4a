/*
 * Dismisses dialog 3 on outer and shows a long toast saying that track info could not be fetched.
 */
package com.obrerix.dubapps;

import android.widget.Toast;

final class Podcast_1586950919_914b16856b_TrackInfoToastRunnable implements Runnable {
    final Podcast_1586950919_914b16856b outer;

    Podcast_1586950919_914b16856b_TrackInfoToastRunnable(Podcast_1586950919_914b16856b outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
