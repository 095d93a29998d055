/*
 * Off the UI thread, collects a page's links and renders its bitmap at the given width, then hands
 * both to a DocumentOpenTask on the UI thread. The restore flag passes through as that task's last
 * argument.
 */
package app.reader;

import android.graphics.Bitmap;

import java.util.List;

import kz.sellevex.pdf.MainActivity;

public final class PageRenderTask implements Runnable {
    public final MainActivity activity;
    public final int page;
    public final int width;
    public final boolean restore;

    public PageRenderTask(MainActivity activity, int page, int width, boolean restore) {
        this.activity = activity;
        this.page = page;
        this.width = width;
        this.restore = restore;
    }

    @Override
    public final void run() {
        try {
            List links = activity.session.pageLinks(page);
            Bitmap bitmap = activity.session.renderPage(page, width);
            activity.runOnUiThread(new DocumentOpenTask(activity, bitmap, page, links, restore));
        } catch (Exception | OutOfMemoryError error) {
            activity.showError(error);
        }
    }
}
