/*
 * Asks the user for one line of text in an alert whose only view is an edit field prefilled with
 * the given text. The OK listener reads the field at the moment it is pressed, so the caller gets
 * the edited value, not the starting one.
 */
package co.telronor.tinytalk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class InputDialog {
    public interface OnInputTextHandler {
        void onInputText(String inputText);
    }

    /**
     * Shows an edit field holding text; OK hands the entered text to the handler, except an empty
     * one when allowEmpty is false. Cancel only dismisses.
     */
    public static void show(Context context, String title, String text, final boolean allowEmpty, final OnInputTextHandler handler) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        final EditText editText = new EditText(context);
        editText.setText(text);
        alertDialogBuilder.setView(editText);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String inputText = editText.getText().toString();
                // With allowEmpty false, an empty entry closes the dialog with no call at all, so
                // the caller sees no change.
                if (allowEmpty || !inputText.isEmpty())
                    handler.onInputText(inputText);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.show();
    }
}
