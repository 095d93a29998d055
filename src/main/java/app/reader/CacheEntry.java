/*
 * Holds a cached file together with a name; both are fixed when the object is built.
 */
package app.reader;

import java.io.File;

public final class CacheEntry {
    public final File file;
    public final String name;

    public CacheEntry(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
