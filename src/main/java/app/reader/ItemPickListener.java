/*
 * Closes the dialog, then passes the clicked list position to the FileActionConsumer held in the
 * owner's descriptor field, which acts on the file at that index.
 */
package app.reader;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

public final class ItemPickListener implements AdapterView.OnItemClickListener {
		public final FontEmbedder owner;
	public final Dialog dialog;

	public ItemPickListener(FontEmbedder owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		dialog.dismiss();
		((FileActionConsumer) owner.descriptor).accept(i);
	}
}
