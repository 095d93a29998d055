/*
 * One click listener for three dialog buttons, chosen by actionId, with view and target cast to
 * what that case needs. Case 0 dismisses the dialog and runs the owner's openAction. Case 1
 * dismisses and runs a given Runnable. Any other id copies the EditText's text to the clipboard,
 * labelled with the opds_address string. Each id must be paired with matching view and target
 * types, or the casts throw ClassCastException.
 */
package app.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.widget.EditText;

import kz.sellevex.pdf.R;

public final class ClickAction implements android.view.View.OnClickListener {
	public final int actionId;
	public final Object target;
	public final KeyEvent.Callback view;

	/**
	 * view is typed as KeyEvent.Callback so it can hold either a Dialog or an EditText.
	 */
	public ClickAction(int actionId, KeyEvent.Callback view, Object target) {
		this.actionId = actionId;
		this.target = target;
		this.view = view;
	}

	@Override
	public final void onClick(android.view.View v) {
		switch(actionId){
			case 0:{
				FontEmbedder owner=(FontEmbedder)target;
				Dialog dialog=(Dialog)view;
				dialog.dismiss();
				((MenuAction)owner.toUnicodeDict).run();
				break;
			}
			case 1:{
				Dialog dialog=(Dialog)view;
				Runnable delete=(Runnable)target;
				dialog.dismiss();
				delete.run();
				break;
			}
			default:{
				OpdsBrowser loader=(OpdsBrowser)target;
				EditText address=(EditText)view;
				Activity activity=loader.activity;
				ClipboardManager clipboard=(ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.opds_address),address.getText().toString()));
				break;
			}
		}
	}

	/**
	 * Shortcut that fixes actionId to 1: dismiss the dialog, then run the action.
	 */
	public ClickAction(Dialog dialog, Runnable action) {
		this.actionId = 1;
		this.view = dialog;
		this.target = action;
	}
}
