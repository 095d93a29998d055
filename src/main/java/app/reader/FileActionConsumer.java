/*
 * Acts on the file at a list index, with files and names read at the same index. Mode 0 opens
 * files[i] with its display name. Any other mode shows a confirmation dialog, unless the file is
 * the current or pending one, in which case only a message is shown.
 */
package app.reader;

import android.app.AlertDialog;

import java.io.File;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class FileActionConsumer implements java.util.function.IntConsumer {
	public final int mode;
	public final MainActivity activity;
	public final File[] files;
	public final String[] names;

	public FileActionConsumer(MainActivity activity, File[] files, String[] names, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.files = files;
		this.names = names;
	}

	@Override
	public final void accept(int i) {
		int mode=this.mode;
		String[] names=this.names;
		File[] files=this.files;
		MainActivity activity=this.activity;
		switch(mode){
			case 0:{
				activity.openFile(files[i], names[i]);
				break;
			}
			default:{
				MainActivity context=activity;
				File file=files[i];
				// Files currently in use are not deleted.
				if (file.equals(context.currentFile) || file.equals(context.pendingFile)) { context.showMessage(context.getString(R.string.ui_20)); break; }
				// The message puts the display name between ui_21 and ui_22. Cancel goes to
				// ActionDialogListener mode 6, and confirm hands the file to ReaderMenuListener
				// mode 3.
				new AlertDialog.Builder(context).setTitle(context.getString(R.string.ui_19))
					.setMessage(context.getString(R.string.ui_21)+names[i]+context.getString(R.string.ui_22))
					.setNegativeButton(context.getString(R.string.ui_23), new ActionDialogListener(context, 6))
					.setPositiveButton(context.getString(R.string.ui_24), new ReaderMenuListener(context, file, 3)).show();
				break;
			}
		}
	}

}
