package com.obrerix.dubapps;

import android.widget.Toast;

final class Podcast_1586950919_914b16856b$18 implements Runnable {
    final /* synthetic */ Podcast_1586950919_914b16856b this$0;

    Podcast_1586950919_914b16856b$18(Podcast_1586950919_914b16856b this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
