/*
 * Applies a loaded feed to the loader. It may push the previous URL onto history and may save the
 * feed title as a server's display name. Then it replaces the loader's feed and url and calls
 * showFeed.
 */
package app.reader;

import android.content.SharedPreferences;

import java.net.URL;
import java.util.ArrayDeque;

public final class FeedLoadConsumer implements java.util.function.Consumer<UrlFeed> {
	public final OpdsBrowser loader;
	public final boolean feedHistory;
	public final URL url;

	public FeedLoadConsumer(URL url, OpdsBrowser loader, boolean feedHistory) {
		this.loader = loader;
		this.feedHistory = feedHistory;
		this.url = url;
	}

	@Override
	public final void accept(UrlFeed loaded) {
		// A URL is pushed only when feedHistory is set and it differs from the new feed's URL, so
		// reloading the same feed adds no back step.
		ArrayDeque<URL> history = loader.history;
		// Add to history stack
		if(feedHistory&&loader.url!=null&&!loader.url.toString().equals(loaded.url.toString())) {
			// History keeps at most 100 entries, dropping the oldest first.
			if(history.size()>=100)history.removeFirst();
			history.addLast(loader.url);
		}
		// The title is stored only when this load was for serverUrl, which must be a saved server URL;
		// the title must be non-blank and not the plain "OPDS".
		if(url.toString().equals(loader.serverUrl)) {
			String serverUrl=loader.serverUrl;
			String title=(String)loaded.feed.value;
			SharedPreferences prefs=(SharedPreferences)loader.settings.context;
			// A name the user typed is never replaced by the feed title.
			if(serverUrl!=null&&loader.settings.loadCatalogUrls().contains(serverUrl)&&!prefs.getBoolean("opds-custom-name:".concat(serverUrl),false)
					&&!title.trim().isEmpty()&&!title.equals("OPDS"))
				prefs.edit().putString("opds-name:".concat(serverUrl),OfficeConverter.shortTitle(title)).apply();
		}
		// Set only after the history push, which reads the old loader.url.
		loader.feed=loaded.feed;loader.url=loaded.url;loader.showFeed();
	}
}
