/*
 * UI-thread task whose job is chosen by state: 0 shows the first rendered page of a newly opened
 * document, and 1 applies a folder listing. Each constructor fixes state and fills the shared
 * payload, extra, page and flag fields with different types, so run must cast them back in the
 * same pairing. State 0 seeds the PdfPageView and restores view settings from preferences. It then
 * saves the page and jumps to any page requested while loading.
 */
package app.reader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;
import binding.EntryBinder;

public final class DocumentOpenTask implements Runnable {
    public final MainActivity activity;
    /**
     * With 0, payload is a Bitmap, extra a link list and page the shown page index; with 1,
     * payload is an entry list, extra a tree Uri and page a position.
     */
    public final int state;
    public final Object payload;
    public final int page;
    public final Object extra;
    public final boolean flag;

    /**
     * run uses the int stored in page as the index of the shown page, as scroller.index and as
     * currentPage.
     */
    public DocumentOpenTask(MainActivity activity, Bitmap bitmap, int pageIndex, List links,
                            boolean restore) {
        state = 0;
        this.activity = activity;
        payload = bitmap;
        page = pageIndex;
        extra = links;
        this.flag = restore;
    }

    public DocumentOpenTask(MainActivity activity, boolean reset,
                            ArrayList entries, Uri treeUri, int position) {
        state = 1;
        this.activity = activity;
        this.flag = reset;
        payload = entries;
        extra = treeUri;
        page = position;
    }

    @Override
    public final void run() {
        switch (state) {
            case 0: {
                MainActivity activity = this.activity;
                Bitmap bitmap = (Bitmap) payload;
                int pageIndex = page;
                List links = (List) extra;
                boolean restore = flag;
                // If the activity was destroyed, the bitmap is recycled and nothing else happens.
                if (activity.destroyed) {
                    bitmap.recycle();
                    return;
                }
                activity.placeholderView.setVisibility(View.GONE);
                activity.pageView.setVisibility(View.VISIBLE);
                activity.pageView.setPdfLayout("pdf".equals(activity.documentType));
                PdfPageView view = activity.pageView;
                int totalPages = activity.pageCount;
                OpenResultConsumer resultListener = new OpenResultConsumer(activity, 0);
                EntryBinder entryListener = new EntryBinder(activity);
                PageSeekListener seekListener = new PageSeekListener(activity, 2);
                // The bitmap becomes the view's image and is also cached under its page index;
                // refreshPages runs only after the cache and listeners are set.
                view.resetWith(bitmap);
                OverscrollBalancer scroller = view.scroller;
                scroller.index = pageIndex;
                scroller.offset = 0.0f;
                view.pageCount = totalPages;
                view.pageLoader = entryListener;
                view.pageChangeListener = seekListener;
                view.pages.put(pageIndex, new RenderedPage(bitmap, links));
                view.pageLinks = links;
                view.linkListener = resultListener;
                view.preloadPages();
                activity.currentPage = pageIndex;
                // Only when flag is set: continuous mode is read from a key built from the file
                // name and current page and takes effect only in pdf layout; scroll progress is
                // clamped to 0 to 0.999, so 1.2 becomes 0.999.
                if (restore) {
                    PdfPageView continuousView = activity.pageView;
                    boolean continuous = activity.prefs.getBoolean("continuous:"
                            + activity.currentFile.getName() + ":" + activity.currentPage, false);
                    continuousView.cancelAnimation();
                    boolean enabled = continuousView.pdfLayout && continuous;
                    continuousView.continuous = enabled;
                    continuousView.continuousProgress = enabled ? 1.0f : 0.0f;
                    continuousView.invalidate();
                    PdfPageView progressView = activity.pageView;
                    float progress = activity.loadScrollProgress();
                    progressView.pendingFraction = Math.max(0.0f, Math.min(0.999f, progress));
                    progressView.updateLayout();
                }
                PdfPageView zoomView = activity.pageView;
                float zoom = activity.prefs.getFloat("imageZoom:" + activity.currentFile.getName(), 1f);
                float x = activity.prefs.getFloat("imageX:" + activity.currentFile.getName(), 0f);
                float y = activity.prefs.getFloat("imageY:" + activity.currentFile.getName(), 0f);
                // Zoom and pan are stored per file name, with pan as fractions of the view size.
                // All three values must be finite or none is applied; zoom is clamped to 1 to 5,
                // and x = 0.25 on a view 1080 wide gives panX 270 before clampPan.
                if (!Float.isInfinite(zoom) && !Float.isNaN(zoom) && !Float.isInfinite(x) && !Float.isNaN(x)
                        && !Float.isInfinite(y) && !Float.isNaN(y)) {
                    zoomView.zoom = Math.max(1.0f, Math.min(5.0f, zoom));
                    zoomView.panX = x * zoomView.getWidth();
                    zoomView.panY = y * zoomView.getHeight();
                    zoomView.clampPan();
                    zoomView.invalidate();
                }

                activity.loading = false;
                activity.opening = false;
                // The page is stored under the key from documentKey; the label shows it 1-based,
                // so index 0 of 12 pages appears as 1, followed by 12.
                activity.prefs.edit().putInt("page:" + activity.documentKey(), activity.currentPage).apply();
                activity.pageLabel.setText(activity.getString(R.string.ui_38) + (activity.currentPage + 1)
                        + activity.getString(R.string.ui_36) + activity.pageCount);
                // pendingPage is read and reset to -1 before updateControls, so a page requested
                // during loading is served once, and goToPage is skipped if it is the page already
                // shown.
                int targetAfterRefresh = activity.pendingPage;
                activity.pendingPage = -1;
                activity.updateControls();
                if (targetAfterRefresh >= 0 && targetAfterRefresh != activity.currentPage)
                    activity.goToPage(targetAfterRefresh, false);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                boolean reset = flag;
                ArrayList entries = (ArrayList) payload;
                Uri treeUri = (Uri) extra;
                int openIndex = page;
                // With flag set, the loading state ends here even when the listing turns out
                // empty.
                if (reset) {
                    activity.loading = false;
                    activity.updateControls();
                }
                // An empty listing keeps the previous folder state and only shows a message.
                if (entries.isEmpty()) {
                    activity.showMessage(activity.getString(R.string.reader_folder_empty));
                } else {
                    List oldFiles = activity.folderEntries;
                    Uri oldUri = activity.folderUri;
                    int oldIndex = activity.folderIndex;
                    // With flag set, the previous entries, Uri and index are saved in an
                    // ErrorHandler as errorHandler before they are overwritten.
                    if (reset) activity.errorHandler = new ErrorHandler(activity, oldFiles, oldUri, oldIndex);
                    activity.folderEntries = entries;
                    activity.folderUri = treeUri;
                    // The position is clamped into the list: 7 with 5 entries opens index 4, and a
                    // negative value opens 0.
                    activity.folderIndex = Math.max(0, Math.min(openIndex, entries.size() - 1));
                    if (reset) {
                        activity.openFolderEntry(activity.folderIndex);
                        // retryAction keeps the unclamped position along with the tree Uri.
                        activity.retryAction = new NavigationTask(activity, treeUri, openIndex);
                    } else {
                        activity.updateControls();
                    }
                }
                break;
            }
        }
    }
}
