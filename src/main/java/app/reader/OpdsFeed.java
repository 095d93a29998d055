/*
 * Immutable title, summary, id and link list for one feed or entry.
 */
package app.reader;

import java.util.List;

public final class OpdsFeed {

  public final List links;

  public final String id;

  public final String summary;

  public final String title;

  public OpdsFeed(String title, String summary, String id, List links) {
    this.title = title;
    this.summary = summary;
    this.id = id;
    this.links = links;
  }

  /** Count reported by the first openable link that has one, or -1. */
  public long getTotalCount() {
    for (FeedLink link : (List<FeedLink>) this.links) {
      // Links that are not openable are skipped even if they carry a count; e.g. openable links
      // with values -1 then 42 give 42.
      if (link.isOpenable() && link.count >= 0L) {
        return link.count;
      }
    }

    return -1L;
  }
}
