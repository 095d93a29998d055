/*
 * A single loading step that turns a CancelableRequest into a result object or throws IOException.
 */
package app.reader;

import java.io.IOException;

public interface FeedLoader {

  Object load(CancelableRequest request) throws IOException;
}
