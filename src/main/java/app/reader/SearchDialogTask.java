/*
 * Runs one of two actions for an OPDS feed link: mode 0 builds and shows a search dialog for it,
 * and any other mode opens the link directly.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import kz.sellevex.pdf.R;

public final class SearchDialogTask implements Runnable
{

	public final FeedLink item;

	public final OpdsBrowser owner;

	public final int mode;

	public SearchDialogTask(OpdsBrowser owner, FeedLink item, int mode)
	{
		this.mode = mode;
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			default:

				this.owner.openFeedLink(this.item);

				break;
			case 0:
			{
				OpdsBrowser owner = this.owner;
				FeedLink item = this.item;
				Context ctx = owner.activity;
				EditText field = new EditText(ctx);
				field.setSingleLine(true);
				field.setHint(R.string.opds_query);
				// The positive button gets no listener here. OpdsSearchShowListener receives the
				// dialog, field and item when it is shown, and the dialog is passed to
				// owner.showDialog instead of being shown directly.
				AlertDialog dialog = (new AlertDialog.Builder(ctx)).setTitle(R.string.opds_search).setView(field)
					.setNegativeButton(ctx.getString(R.string.ui_23), new DialogButtonListener(owner, 0))
					.setPositiveButton(R.string.reader_search, null)
					.create();
				dialog.setOnShowListener(new OpdsSearchShowListener(owner, dialog, field, item));

				owner.showDialog(dialog);

				break;
			}
		}
	}
}
