/*
 * Runs one of two jobs, chosen by which constructor built it: kind 1 reopens the current document file
 * as a DocumentSession and hands it to the activity, and kind 0 closes the search progress dialog
 * and, unless cancelled or stale, shows the search input. Both constructors store their arguments
 * in the same untyped fields, which run casts back according to kind.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

/** Фоновые задачи с общим набором полей. */
public final class BackgroundTask implements Runnable {
	public final MainActivity activity;
	public final Object target;
	public final Serializable payload;
	public final Object document;
	public final boolean sourceMode;
	public final int kind;

	public BackgroundTask(MainActivity activity, File file, String type, boolean sourceMode,
			String displayName) {
		kind = 1;
		this.activity = activity;
		target = file;
		payload = type;
		this.sourceMode = sourceMode;
		document = displayName;
	}

	public BackgroundTask(MainActivity activity, ProgressDialog dialog, AtomicBoolean cancelled, DocumentSession session,
			boolean searchable) {
		kind = 0;
		this.activity = activity;
		target = dialog;
		payload = cancelled;
		document = session;
		// For kind 0 the sourceMode field holds whether the document is searchable.
		sourceMode = searchable;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 1:
				File file = (File)target;
				String type = (String)payload;
				String displayName = (String)document;
				DocumentSession convertedSession = null;
				try {
					convertedSession = new DocumentSession(file, type,
							new File(activity.getCacheDir(), "reader-images"), sourceMode);
					// Source mode is remembered per file name.
					activity.prefs.edit().putBoolean("sourceMode:" + file.getName(), sourceMode).apply();
					activity.showDocument(convertedSession, file, displayName, type);
				} catch (Exception | OutOfMemoryError error) {
					activity.showError(error);
				}
				break;
			default:
				ProgressDialog dialog = (ProgressDialog)target;
				AtomicBoolean cancelled = (AtomicBoolean)payload;
				DocumentSession session = (DocumentSession)document;
				// The dialog is dismissed and busy cleared even after a cancel, so the reader
				// never stays blocked.
				dialog.dismiss();
				activity.busy = false;
				activity.updateControls();
				// Nothing more is shown if the user cancelled or the activity's session changed
				// since the search began.
				if (!cancelled.get() && session == activity.session) {
					if (sourceMode) {
						EditText input = new EditText(activity);
						input.setSingleLine(true);
						input.setHint(R.string.reader_search);
						AlertDialog searchDialog = new AlertDialog.Builder(activity)
								.setTitle(R.string.reader_search)
								.setView(input)
								.setNegativeButton(activity.getString(R.string.ui_23), null)
								.setPositiveButton(R.string.reader_search, null)
								.create();
						searchDialog.setOnShowListener(new InputDialogShowListener(activity, searchDialog, input));
						searchDialog.show();
					} else {
						new AlertDialog.Builder(activity)
								.setMessage(R.string.reader_search_unavailable)
								.setPositiveButton(activity.getString(R.string.ui_58), null)
								.show();
					}
				}
		}
	}
}
