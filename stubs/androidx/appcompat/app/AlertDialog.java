// Stand-in for AndroidX's AlertDialog: wraps the platform android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {

    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        // Message.
        public Builder g(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        // Cancelable.
        public Builder d(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        // Positive button.
        public Builder l(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        // Negative button.
        public Builder i(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        // Positive button, text from a string id.
        public Builder k(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        // Negative button, text from a string id.
        public Builder h(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        // Create.
        public AlertDialog a() {
            return new AlertDialog(builder.create());
        }
    }
}
