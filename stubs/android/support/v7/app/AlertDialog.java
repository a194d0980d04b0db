/* Stand-in for the Android support library's AlertDialog (served only by Google's own repository),
 * under the shrunk names the app calls; the dialog itself is the framework's AlertDialog. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    /** The builder's parameters: a (context), f (title), k and l (negative button text and listener). */
    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
    }

    public static class Builder {
        public final Params a = new Params();

        public Builder(Context context) {
            a.a = context;
        }

        /** The message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        /** The positive (OK) button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.k != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
