/*
 * Sets the positive button's click handler once the dialog is shown, because AlertDialog.getButton
 * returns null before that. The handler replaces the default dismiss-on-click with an
 * OpdsLoginClickListener that receives the URL, both fields and onConfirm.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.net.URL;

public final class UrlDialogShowListener implements DialogInterface.OnShowListener {
    public final OpdsBrowser owner;
    public final AlertDialog dialog;
    public final URL url;
    public final EditText userField;
    public final EditText passwordField;
    public final Runnable onConfirm;

    public UrlDialogShowListener(OpdsBrowser owner, AlertDialog dialog, URL url,
                                 EditText userField, EditText passwordField, Runnable onConfirm) {
        this.owner = owner;
        this.dialog = dialog;
        this.url = url;
        this.userField = userField;
        this.passwordField = passwordField;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new OpdsLoginClickListener(owner, url, userField, passwordField, onConfirm));
    }
}
