/*
 * Once the dialog is shown and getButton can return its buttons, the positive button's click
 * handler is replaced by a SearchClickListener. The listener is bound to the activity, the input
 * field and the dialog, so it controls dismissal instead of the default close on click.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import kz.sellevex.pdf.MainActivity;

public final class InputDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText field;

    public InputDialogShowListener(MainActivity activity, AlertDialog dialog, EditText field) {
        this.activity = activity;
        this.dialog = dialog;
        this.field = field;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new SearchClickListener(activity, field, dialog, 0));
    }
}
