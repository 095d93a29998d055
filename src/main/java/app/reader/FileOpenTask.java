/*
 * Work item for the activity's background executor. Type 0 processes the file for the target path;
 * any other type opens it as a document and shows it.
 */
package app.reader;

import java.io.File;

import kz.sellevex.pdf.MainActivity;

public final class FileOpenTask implements Runnable {
    public final int section;
    public final MainActivity activity;
    public final File file;
    public final String targetPath;

    public FileOpenTask(MainActivity host, File artifact, String path, int type) {
        section = type;
        activity = host;
        file = artifact;
        targetPath = path;
    }

    @Override
    public final void run() {
        int type = this.section;
        String targetPath = this.targetPath;
        File file = this.file;
        MainActivity activity = this.activity;
        if (type == 0) {
            activity.processFile(file, targetPath);
        } else {
            try {
                // The key derived from the file is used both as the password and as the key passed
                // to showDocument; any exception or OutOfMemoryError goes to showError instead of
                // escaping the executor thread.
                activity.showDocument(activity.openDocument(file, FileNameUtil.formatOf(file)), file, targetPath, FileNameUtil.formatOf(file));
            } catch (Exception | OutOfMemoryError e) {
                activity.showError(e);
            }
        }
    }
}
