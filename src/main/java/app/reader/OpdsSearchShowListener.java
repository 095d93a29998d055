/*
 * Once the dialog is shown, replaces the positive button's click handler with a
 * SearchClickListener, so the input is handled without the dialog's automatic dismissal.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class OpdsSearchShowListener implements DialogInterface.OnShowListener {
	public final OpdsBrowser owner;
	public final AlertDialog dialog;
	public final EditText input;
	public final FeedLink searchLink;

	public OpdsSearchShowListener(OpdsBrowser owner, AlertDialog dialog, EditText input, FeedLink searchLink) {
		this.owner = owner;
		this.dialog = dialog;
		this.input = input;
		this.searchLink = searchLink;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		// Buttons exist only after show.
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new SearchClickListener(owner, input, searchLink, 1));
	}
}
