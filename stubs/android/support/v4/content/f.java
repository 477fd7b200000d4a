/* Stand-in for the support library's LocalBroadcastManager under its short name (f): the same registry. */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public abstract class f {

    /** getInstance */
    public static f a(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    public abstract boolean sendBroadcast(Intent intent);

    /** sendBroadcast */
    public boolean a(Intent intent) {
        return sendBroadcast(intent);
    }
}
