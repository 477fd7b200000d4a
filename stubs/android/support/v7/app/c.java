/* Stand-in for the support library's AlertDialog (c) and its builder (c.a_2), under the short names the app calls. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a_2 {
        protected final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public a_2(Context context) {
            this.context = context;
        }

        /** setTitle */
        public a_2 a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setTitle */
        public a_2 a(int titleId) {
            return a(context.getText(titleId));
        }

        /** No setting of its own. */
        public a_2 a() {
            return this;
        }

        /** setCancelable */
        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** setMessage */
        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setView */
        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a_2 setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        /** create */
        public c c() {
            return apply(new c(context));
        }

        /** Gives the dialog what was set on the builder. */
        protected <D extends c> D apply(D dialog) {
            if (title != null)
                dialog.setTitle(title);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveText != 0)
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveText), positiveListener);
            if (negativeText != 0)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeText), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
