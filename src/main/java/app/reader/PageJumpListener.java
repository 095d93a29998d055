/*
 * Validates the page number typed into a go-to-page dialog when its button is clicked, then either
 * jumps there or marks the input with an error.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import kz.sellevex.pdf.MainActivity;
import app.messages.DialogMessages;

public final class PageJumpListener implements View.OnClickListener
{

	public final MainActivity activity;

	public final EditText input;

	public final int maxPage;

	public final AlertDialog dialog;

	public PageJumpListener(int maxPage, AlertDialog dialog, EditText input, MainActivity activity)
	{
		this.activity = activity;
		this.input = input;
		this.maxPage = maxPage;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		EditText input = this.input;
		int maxPage = this.maxPage;
		Dialog dialog = this.dialog;
		MainActivity activity = this.activity;
		try
		{
			// Out-of-range numbers are thrown as NumberFormatException so they share the error
			// path with unparsable text such as an empty field. Valid pages run from 1 to maxPage
			// inclusive.
			int page = Integer.parseInt(input.getText().toString());
			if (page < 1 || page > maxPage)
			{
				throw new NumberFormatException();
			}
			// Dismisses first, then converts to a zero-based index: typing 5 calls goToPage(4).
			dialog.dismiss();
			activity.goToPage(page - 1);
		}
		catch (NumberFormatException e)
		{
			// The error text is a localized prefix with maxPage appended, so it always shows the
			// current upper bound.
			input.setError(DialogMessages.localize(activity,
				"\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0447\u0438\u0441\u043b\u043e \u043e\u0442 1 \u0434\u043e ")
				+ maxPage);
		}
	}
}
