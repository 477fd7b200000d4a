package com.obrerix.dubapps;

import android.widget.Toast;

final class Podcast_1586951143_67fa917738$18
    implements Runnable
{

    final Podcast_1586951143_67fa917738 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Only dialog 3 is removed, and no track dialog is shown
        // on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast_1586951143_67fa917738$18(Podcast_1586951143_67fa917738 podcast)
    {
        this$0 = podcast;
    }
}
