/*
 * Runs one OPDS load on the browser's executor and posts its outcome to the UI thread: the result
 * to the consumer, or the failure with the retry Runnable that the sign-in form may run again.
 * DialogCallbackTask drops both when a newer load has started.
 */
package app.reader;

import android.app.ProgressDialog;

import java.util.function.Consumer;

public final class BackgroundTaskRunnable implements Runnable {
	public final OpdsBrowser browser;
	public final CancelableRequest task;
	public final FeedLoader loader;
	public final long requestId;
	public final ProgressDialog dialog;
	public final Consumer consumer;
	public final Runnable retry;

	public BackgroundTaskRunnable(OpdsBrowser browser, CancelableRequest task, FeedLoader loader, long requestId,
			ProgressDialog dialog, Consumer consumer, Runnable retry) {
		this.browser = browser; this.task = task; this.loader = loader; this.requestId = requestId;
		this.dialog = dialog; this.consumer = consumer; this.retry = retry;
	}

	@Override
	public final void run() {
		Runnable done;
		try {
			done = new DialogCallbackTask(browser, requestId, loader.load(task), dialog, consumer);
		} catch (Exception | OutOfMemoryError e) {
			done = new DialogCallbackTask(browser, requestId, dialog, e, retry);
		}
		browser.activity.runOnUiThread(done);
	}
}
