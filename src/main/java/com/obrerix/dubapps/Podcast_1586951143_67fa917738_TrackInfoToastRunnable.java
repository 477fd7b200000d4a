/*
 * Runs when no track info can be had: it removes dialog 3 from the outer screen and shows a long
 * toast saying the track info could not be obtained.
 */
package com.obrerix.dubapps;

import android.widget.Toast;

final class Podcast_1586951143_67fa917738_TrackInfoToastRunnable
    implements Runnable
{

    final Podcast_1586951143_67fa917738 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Only dialog 3 is removed, and no track dialog is shown on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast_1586951143_67fa917738_TrackInfoToastRunnable(Podcast_1586951143_67fa917738 podcast)
    {
        outer = podcast;
    }
}
