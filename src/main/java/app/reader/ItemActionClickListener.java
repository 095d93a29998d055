/*
 * Listener for the button in a FileListAdapter row: closes the dialog, then passes the row index
 * to the FileActionConsumer held in the adapter owner's resources field.
 */
package app.reader;

import android.app.Dialog;
import android.view.View;

public final class ItemActionClickListener implements View.OnClickListener {
		public final FileListAdapter adapter;
	public final Dialog dialog;
	public final int index;

	public ItemActionClickListener(FileListAdapter adapter, Dialog dialog, int index) {
		this.adapter = adapter;
		this.dialog = dialog;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
		((FileActionConsumer) adapter.owner.resources).accept(index);
    }
}
