/*
 * Shows a titled message with OK and Cancel buttons in one static call. The OK listener closes
 * over the caller's handler, so each call wires its own callback and nothing is kept between
 * calls.
 */
package co.telronor.tinytalk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog {
    public interface OnConfirmationHandler {
        void onConfirmation();
    }

    /**
     * OK calls the handler; Cancel only dismisses.
     */
    public static void show(Context context, String title, String msg, final OnConfirmationHandler handler) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The handler is called without a null check, so callers must always pass one.
                handler.onConfirmation();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.show();
    }
}
