/*
 * Work item for the activity's background executor. Type 0 processes the file by its display name;
 * any other type opens it as a document and shows it.
 */
package app.reader;

import java.io.File;

import kz.sellevex.pdf.MainActivity;

public final class FileOpenTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final File file;
    public final String displayName;

    public FileOpenTask(MainActivity activity, File file, String displayName, int type) {
        this.type = type;
        this.activity = activity;
        this.file = file;
        this.displayName = displayName;
    }

    @Override
    public final void run() {
        if (type == 0) {
            activity.processFile(file, displayName);
        } else {
            try {
                // The format derived from the file name is passed both to openDocument and to
                // showDocument; any exception or OutOfMemoryError goes to showError instead of
                // escaping the executor thread.
                activity.showDocument(activity.openDocument(file, FileNameUtil.formatOf(file)), file, displayName, FileNameUtil.formatOf(file));
            } catch (Exception | OutOfMemoryError e) {
                activity.showError(e);
            }
        }
    }
}
