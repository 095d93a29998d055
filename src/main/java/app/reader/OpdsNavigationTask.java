/*
 * Navigation actions for the browser, chosen by mode. Mode 0 goes back: it loads the last history
 * URL with feedHistory false, so the current page isn't pushed again, or shows the server list
 * when history is empty. Mode 1 dismisses any dialog and cancels pending work. Any other mode
 * opens the add dialog with no preset.
 */
package app.reader;

import java.net.URL;
import java.util.ArrayDeque;

public final class OpdsNavigationTask implements Runnable {
	public final int mode;
	public final OpdsBrowser browser;

	public OpdsNavigationTask(OpdsBrowser browser, int mode) {
		this.mode = mode;
		this.browser = browser;
	}

	@Override
	public final void run() {
		switch(mode){
			case 0:{
				ArrayDeque<URL> history=browser.history;
				if(history.isEmpty()) browser.showServers();
				else browser.loadFeed(history.removeLast(), false);
				break;
			}
			case 1:{
				if(browser.dialog!=null) browser.dialog.dismiss();
				browser.cancelPending();
				break;
			}
			default:{
				browser.showAddDialog(null);
			}
		}
	}
}
