/*
 * Off the UI thread, collects a page's links and renders its bitmap at the given scale, then hands
 * both to a DocumentOpenTask on the UI thread. The highRes flag passes through as that task's last
 * argument.
 */
package app.reader;

import android.graphics.Bitmap;

import java.util.List;

import kz.sellevex.pdf.MainActivity;

public final class PageRenderTask implements Runnable {
    public final MainActivity activity;
    public final int page;
    public final int scale;
    public final boolean highRes;

    public PageRenderTask(MainActivity activity, int page, int scale, boolean highRes) {
        this.activity = activity;
        this.page = page;
        this.scale = scale;
        this.highRes = highRes;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int pageIndex = this.page;
        int scale = this.scale;
        boolean saveHistory = this.highRes;
        try {
            List items = activity.session.pageLinks(pageIndex);
            Bitmap bitmap = activity.session.renderPage(pageIndex, scale);
            activity.runOnUiThread(new DocumentOpenTask(activity, bitmap, pageIndex, items, saveHistory));
        } catch (Exception | OutOfMemoryError error) {
            activity.showError(error);
        }
    }
}
