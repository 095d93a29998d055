/*
 * Holds a cached file together with its MIME type; both are fixed when the object is built.
 */
package app.reader;

import java.io.File;

public final class CacheEntry {
    public final File file;
    public final String mimeType;

    public CacheEntry(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }
}
