/*
 * Orders saved OPDS catalog URLs by their display name, ignoring case, then by the URL itself.
 */
package app.sort;

import java.util.Comparator;

import app.reader.OpdsBrowser;

public final class ServerComparator implements Comparator<String> {
	public final OpdsBrowser browser;
	public final int kind;

	public ServerComparator(OpdsBrowser browser, int kind) {
		this.browser = browser;
		this.kind = kind;
	}

	@Override
	public int compare(String a, String b) {
		int byName = browser.getServerName(a).compareToIgnoreCase(browser.getServerName(b));
		return byName != 0 ? byName : a.compareTo(b);
	}
}
