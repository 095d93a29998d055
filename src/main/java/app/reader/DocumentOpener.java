/*
 * Opens a file as a DocumentSession through the host activity with the stored password; both mode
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
    public final String password;

    public DocumentOpener(MainActivity activityRef, String pwd, int type) {
        mode = type;
        activity = activityRef;
        password = pwd;
    }

    public final DocumentSession open(File file) throws IOException {
        int m = this.mode;
        String pwd = this.password;
        MainActivity ref = this.activity;
        if (m == 0) {
            return ref.openDocument(file, pwd);
        }
        return ref.openDocument(file, pwd);
    }
}
