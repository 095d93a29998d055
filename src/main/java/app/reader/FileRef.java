/*
 * Holds a file together with its MIME type and a name, all in final fields.
 */
package app.reader;

import java.io.File;

public final class FileRef {
    public final File file;
    public final String mimeType;
    public final String name;

    public FileRef(File file, String mimeType, String name) {
        this.file = file;
        this.mimeType = mimeType;
        this.name = name;
    }
}
