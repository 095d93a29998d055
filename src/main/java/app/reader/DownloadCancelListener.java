/*
 * Cancelling a load's progress dialog: the request is marked cancelled and its connection closed;
 * when it is still the current load its id is retired, so a late result or error is dropped (a
 * downloaded file deleted), and the browser goes back to the feed, or to the server list.
 */
package app.reader;

import android.content.DialogInterface;

public final class DownloadCancelListener implements DialogInterface.OnCancelListener {
	public final OpdsBrowser browser;
	public final CancelableRequest task;
	public final int kind;

	public DownloadCancelListener(OpdsBrowser browser, CancelableRequest task, int kind) {
		this.browser = browser; this.task = task; this.kind = kind;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancelled = true;
		if (task.connection != null) task.connection.disconnect();
		if (browser.loadTask == task) {
			++browser.requestId;
			browser.loadTask = null;
		}
		browser.showFeed();
	}
}
