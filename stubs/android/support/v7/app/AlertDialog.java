/* Stand-in for the support library's AlertDialog and its Builder, on the framework AlertDialog. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null)
                dialog.setTitle(title);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            // Zero also means no button here, so setPositiveButton(0, listener) adds none, while
            // the support builder looks up text resource 0 right away and throws.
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
