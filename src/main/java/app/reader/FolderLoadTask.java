/*
 * Lists a folder's images from the content resolver and posts the result to the UI thread, a
 * DocumentOpenTask carrying the list, reset and position, or a FolderErrorTask carrying reset when
 * listing throws IOException.
 */
package app.reader;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import app.preview.DocumentConverter;
import kz.sellevex.pdf.MainActivity;

public final class FolderLoadTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final boolean reset;
    public final int position;

    public FolderLoadTask(MainActivity activity, Uri uri, boolean reset, int position) {
        this.activity = activity;
        this.uri = uri;
        this.reset = reset;
        this.position = position;
    }

    @Override
    public final void run() {
        MainActivity activity2 = this.activity;
        Uri uri2 = this.uri;
        boolean reset2 = this.reset;
        int position2 = this.position;
        try {
            ArrayList files = DocumentConverter.listFolderImages(
                    activity2.getContentResolver(), uri2);
            // Only IOException is caught; any other exception escapes run without posting
            // anything.
            activity2.runOnUi(new DocumentOpenTask(activity2, reset2, files, uri2, position2));
        } catch (IOException error) {
            activity2.runOnUi(new FolderErrorTask(activity2, reset2));
        }
    }
}
