/*
 * Runs after a feed is fetched, chosen by mode. Mode 0 just shows the feed entries. Other modes
 * count the links that pass isAcquisition and follow the link at once when exactly one does. E.g.
 * one EPUB acquisition plus a sample link counts as one, so the EPUB opens directly; zero or
 * several show the list.
 */
package app.reader;

import java.util.ArrayList;
import java.util.List;

public final class PendingLoadTask implements Runnable {
	public final int mode;
	public final OpdsBrowser browser;
	public final OpdsFeed feed;

	public PendingLoadTask(OpdsBrowser browser, OpdsFeed feed, int mode) {
		this.mode = mode;
		this.browser = browser;
		this.feed = feed;
	}

	@Override
	public final void run() {
		switch(mode){
			case 0:
				browser.showEntries(feed);
				break;
			default:{
				List<FeedLink> downloadable=new ArrayList<>();
				// Collect the links that lead to a downloadable document.
				for(FeedLink option:(List<FeedLink>)feed.links) if(option.isAcquisition()) downloadable.add(option);
				// A single document starts immediately; otherwise the entries are shown.
				if(downloadable.size()==1) browser.followLink(feed, downloadable.get(0));
				else browser.showEntries(feed);
				break;
			}
		}
	}
}
