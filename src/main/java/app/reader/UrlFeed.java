/*
 * Immutable pair of a URL and the OpdsParser kept alongside it.
 */
package app.reader;

import java.net.URL;

import app.opds.OpdsParser;

public final class UrlFeed {

  public final OpdsParser feed;

  public final URL url;

  public UrlFeed(URL url, OpdsParser feed) {
    this.url = url;
    this.feed = feed;
  }
}
