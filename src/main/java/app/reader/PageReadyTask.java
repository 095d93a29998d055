/*
 * UI-thread step that takes a bitmap from a render job and either caches it in the page view under
 * its index or recycles it.
 */
package app.reader;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;

public final class PageReadyTask implements Runnable {
    public final MainActivity activity;
    public final DocumentSession document;
    public final Bitmap bitmap;
    public final int pageIndex;
    public final long generation;
    public final List links;

    public PageReadyTask(MainActivity activity, DocumentSession document,
                         Bitmap bitmap, int pageIndex, long generation,
                         List links) {
        this.activity = activity;
        this.document = document;
        this.bitmap = bitmap;
        this.pageIndex = pageIndex;
        this.generation = generation;
        this.links = links;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        DocumentSession document = this.document;
        Bitmap bitmap = this.bitmap;
        int pageIndex = this.pageIndex;
        long generation = this.generation;
        List links = this.links;
        // When the activity is destroyed or the document has changed, the bitmap is recycled at
        // once and the view is not touched.
        if (activity.destroyed || document != activity.session) {
            bitmap.recycle();
            return;
        }
        PdfPageView view = activity.pageView;
        HashMap pages = view.pages;
        HashSet pendingPages = view.pendingPages;
        // Only a result from the current load token clears the page's pending mark; a stale result
        // leaves the set as it is.
        if (generation == view.loadToken) {
            pendingPages.remove(Integer.valueOf(pageIndex));
        }
        // The bitmap is kept only if its generation matches loadToken, it lies within one page of
        // scroller.index and that page has no cached entry yet; with the index at 5, pages 4 to 6
        // qualify and page 8 is recycled.
        if (generation != view.loadToken || Math.abs(pageIndex - view.scroller.index) > 1
                || pages.containsKey(Integer.valueOf(pageIndex))) {
            bitmap.recycle();
        } else {
            pendingPages.remove(Integer.valueOf(pageIndex));
            pages.put(Integer.valueOf(pageIndex), new RenderedPage(bitmap, links));
            // updateLayout runs before invalidate, so the redraw already uses the new page.
            view.updateLayout();
            view.invalidate();
        }
    }
}
