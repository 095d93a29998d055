/*
 * Navigation actions for the loader, chosen by mode. Mode 0 goes back: it loads the last history
 * URL with feedHistory false, so the current page isn't pushed again, or shows the server list
 * when history is empty. Mode 1 dismisses any dialog and cancels pending work. Any other mode
 * opens the add dialog with no preset.
 */
package app.reader;

import java.net.URL;
import java.util.ArrayDeque;

public final class OpdsNavigationTask implements Runnable {
	public final int mode;
	public final OpdsBrowser loader;

	public OpdsNavigationTask(OpdsBrowser loader, int mode) {
		this.mode = mode;
		this.loader = loader;
	}

	@Override
	public final void run() {
		switch(mode){
			case 0:{
				OpdsBrowser loader=this.loader;
				ArrayDeque<URL> history=loader.history;
				if(history.isEmpty()) loader.showServers();
				else loader.loadFeed(history.removeLast(), false);
				break;
			}
			case 1:{
				OpdsBrowser loader=this.loader;
				if(loader.dialog!=null) loader.dialog.dismiss();
				loader.cancelPending();
				break;
			}
			default:{
				this.loader.showAddDialog(null);
			}
		}
	}
}
