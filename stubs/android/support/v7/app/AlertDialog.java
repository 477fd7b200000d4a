/* Stand-in for the support library's AlertDialog and its Builder, under the names (real and short) the app calls. */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a_2 {

        public Builder(Context context) {
            super(context);
        }
    }
}
