/*
 * Applies pinch zoom to a PdfPageView, stopping flings and animations before each step. At fit
 * zoom the vertical position lives in the scroller's page and offset, so it is converted to panY
 * before zooming and back to an offset once the zoom returns to fit.
 */
package app.reader;

import android.view.ScaleGestureDetector;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final PdfPageView view;

    public ScaleListener(PdfPageView view) {
        super();
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        PdfPageView pageView = this.view;
        OverscrollBalancer scroller = pageView.scroller;
        pageView.cancelFling();
        pageView.cancelAnimation();
        float oldZoom = pageView.zoom;
        // Centres panY on the current page, minus the scroller offset, so the first zoom step
        // starts from what is on screen.
        if (oldZoom <= 1.01f && pageView.pageCount > 0) {
            pageView.panY = ((pageView.pageHeight(scroller.index) - pageView.getHeight()) / 2.0f) - scroller.offset;
        }
        // Zoom is clamped to between 1 and 5 times.
        pageView.zoom = Math.max(1.0f, Math.min(5.0f, pageView.zoom * scaleGestureDetector.getScaleFactor()));
        // The point under the focus stays fixed. With the focus 100 px right of centre, panX 0 and
        // zoom going from 1 to 2, panX becomes 100 − (100 − 0) × 2 = −100.
        pageView.panX = (scaleGestureDetector.getFocusX() - (pageView.getWidth() / 2.0f)) - (((scaleGestureDetector.getFocusX() - (pageView.getWidth() / 2.0f)) - pageView.panX) * pageView.zoom / oldZoom);
        pageView.panY = (scaleGestureDetector.getFocusY() - (pageView.getHeight() / 2.0f)) - (((scaleGestureDetector.getFocusY() - (pageView.getHeight() / 2.0f)) - pageView.panY) * pageView.zoom / oldZoom);
        pageView.clampPan();
        // back at fit-to-width: turn the vertical pan into a scroll offset again
        if (pageView.zoom <= 1.01f && pageView.pageCount > 0) {
            scroller.offset = ((pageView.pageHeight(scroller.index) - pageView.getHeight()) / 2.0f) - pageView.panY;
            int count = pageView.pageCount;
            int height = pageView.getHeight();
            scroller.balance(0.0f, count, height, new Measurer(pageView, 1));
            pageView.panY = 0.0f;
            pageView.panX = 0.0f;
        }
        pageView.invalidate();
        return true;
    }
}
