/*
 * Binds a callback or task to the object it works on: the activity, the OPDS browser, the open
 * document, or a file. When the target is a file it also opens that file as a stream.
 */
package binding;

import app.reader.InputStreamSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EntryBinder implements InputStreamSource {
    public final Object target;

    public EntryBinder(Object target) {
        this.target = target;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new FileInputStream((File) target);
    }
}
