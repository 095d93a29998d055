/*
 * Background job that reads one page's links, renders the page to a bitmap at the given width and
 * posts both to the UI thread as a PageReadyTask that carries the generation.
 */
package app.reader;

import android.graphics.Bitmap;

import java.util.List;

import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;

public final class PagePreloadTask implements Runnable {
    public final MainActivity activity;
    public final long generation;
    public final int pageIndex;
    public final DocumentSession document;
    public final int width;

    public PagePreloadTask(MainActivity activity, DocumentSession document, int pageIndex,
                           int width, long generation) {
        this.activity = activity;
        this.document = document;
        this.pageIndex = pageIndex;
        this.width = width;
        this.generation = generation;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        DocumentSession document = this.document;
        int pageIndex = this.pageIndex;
        int width = this.width;
        long generation = this.generation;
        try {
            // Nothing is rendered once the activity is destroyed or activity.session no longer
            // refers to this same session object.
            if (!activity.destroyed && document == activity.session) {
                List links = document.pageLinks(pageIndex);
                // Links are read before rendering; if either call throws, no PageReadyTask is
                // posted.
                Bitmap bitmap = document.renderPage(pageIndex, width);
                activity.runOnUiThread(new PageReadyTask(activity, document, bitmap, pageIndex,
                        generation, links));
            }
        } catch (Exception | OutOfMemoryError error) {
            // Any exception or OutOfMemoryError raised while rendering is reported through
            // MenuAction on the UI thread, together with the page index and generation of this
            // request.
            activity.runOnUi(new MenuAction(activity, pageIndex, generation));
        }
    }
}
