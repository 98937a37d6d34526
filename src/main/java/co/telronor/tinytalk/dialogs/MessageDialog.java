/*
 * Shows a modal alert with a title, plain or HTML-rendered text, and one OK button that only
 * closes it.
 */
package co.telronor.tinytalk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;

public class MessageDialog {
    public static void show(Context context, String title, String msg) {
        show(context, title, msg, false);
    }

    /**
     * Back presses and outside taps are ignored, so OK is the only way to close it; HTML goes into
     * a padded TextView because setMessage would show the tags as literal text.
     */
    public static void show(Context context, String title, String msg, boolean isHTML) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        if (isHTML) {
            final TextView messageTextView = new TextView(context);
            messageTextView.setText(Html.fromHtml(msg));
            messageTextView.setPadding(6, 6, 6, 6);
            alertDialogBuilder.setView(messageTextView);
        } else {
            alertDialogBuilder.setMessage(msg);
        }

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton("OK", null);
        alertDialogBuilder.show();
    }
}
