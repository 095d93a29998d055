/*
 * Opens a file as a DocumentSession through the host activity with the stored type; both mode
 * values make the same call.
 */
package app.reader;

import java.io.File;
import java.io.IOException;

import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;

public final class DocumentOpener {
    public final int mode;
    public final MainActivity activity;
    public final String type;

    public DocumentOpener(MainActivity activityRef, String type, int mode) {
        this.mode = mode;
        activity = activityRef;
        this.type = type;
    }

    public final DocumentSession open(File file) throws IOException {
        int m = this.mode;
        String type = this.type;
        MainActivity ref = this.activity;
        if (m == 0) {
            return ref.openDocument(file, type);
        }
        return ref.openDocument(file, type);
    }
}
