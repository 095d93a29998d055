/*
 * Supplies a new InputStream each time it is called; opening may throw IOException.
 */
package app.reader;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSource {
    InputStream openStream() throws IOException;
}
