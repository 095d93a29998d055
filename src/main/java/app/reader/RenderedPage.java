/*
 * Pairs a page bitmap with that page's link list; PdfPageView.pages stores one per page index.
 */
package app.reader;

import android.graphics.Bitmap;

import java.util.List;

public final class RenderedPage {
    public final Bitmap bitmap;
    public final List<LinkTarget> links;

    public RenderedPage(Bitmap bitmap, List links) {
        this.bitmap = bitmap;
        this.links = links;
    }
}
