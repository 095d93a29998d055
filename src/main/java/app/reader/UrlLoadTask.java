/*
 * Defers a feed load: when run, it passes the stored URL and feedHistory flag to the loader's
 * loadFeed.
 */
package app.reader;

import java.net.URL;

public final class UrlLoadTask implements Runnable {
	public final OpdsBrowser loader;
	public final URL url;
	public final boolean feedHistory;

	public UrlLoadTask(URL url, OpdsBrowser loader, boolean feedHistory) {
		this.loader = loader;
		this.url = url;
		this.feedHistory = feedHistory;
	}

	@Override
	public final void run() {
		loader.loadFeed(url, feedHistory);
	}
}
