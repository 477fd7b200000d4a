/* Stand-in for the support library's AlertDialog and its Builder, under the names (real and short) the app calls. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends c {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a_2 {

        public Builder(Context context) {
            super(context);
        }

        public Builder setTitle(int titleId) {
            a(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            b(message);
            return this;
        }

        public Builder setView(View view) {
            a(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            a(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            b(textId, listener);
            return this;
        }

        @Override
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a(listener);
            return this;
        }

        public AlertDialog create() {
            return apply(new AlertDialog(context));
        }
    }
}
