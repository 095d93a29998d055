/*
 * Undo for a failed image-folder step: puts back the folder entries, tree Uri and index that were
 * shown before DocumentOpenTask replaced them. TaskRunnable kind 1 runs it once after an error,
 * then updates the controls.
 */
package app.reader;

import android.net.Uri;

import java.util.List;

import kz.sellevex.pdf.MainActivity;

public final class ErrorHandler implements Runnable {
    public final MainActivity activity;
    public final List entries;
    public final Uri uri;
    public final int index;

    public ErrorHandler(MainActivity activity, List entries, Uri uri, int index) {
        this.activity = activity;
        this.entries = entries;
        this.uri = uri;
        this.index = index;
    }

    @Override
    public final void run() {
        activity.folderEntries = entries;
        activity.folderUri = uri;
        activity.folderIndex = index;
    }
}
