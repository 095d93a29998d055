/*
 * Turns taps, double taps and flings on a PdfPageView into reader actions by reading and writing
 * the view's fields directly. A single tap tries each of these in order: a link under the finger,
 * then page turning by tap position, then, in pdf layout at base zoom, snapping to the tapped
 * page. After that it falls through to performClick. A double tap toggles between zoom 1 and 2,
 * and a fling at base zoom sets flingOffset for the view's settle runnable.
 */
package app.reader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PdfPageView view;

    public ReaderGestureListener(PdfPageView view) {
        this.view = view;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        // Returning true on down is required, because otherwise GestureDetector delivers no later
        // tap, double-tap or fling callbacks for this gesture.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        PdfPageView view = this.view;
        // While touchGeneration and generation differ, the tap is consumed without any action.
        if (view.touchGeneration != view.generation) return true;
        LinkTarget target = view.findLinkAt(event.getX(), event.getY());
        if (target != null) {
            view.highlight = target;
            view.removeCallbacks(view.hideTask);
            view.invalidate();
            // The link is highlighted at once and followed 100 ms later; keeping the runnable in
            // pendingTap lets cancelPending remove it.
            view.postDelayed(view.pendingTap = new TaskRunnable(5, view, target), 100L);
            return true;
        }
        // compareRatio decides from the tap x, the view width, the tapNavigation preference (true
        // by default) and whether the view is zoomed past 1.01 or multi-touched; a non-zero result
        // reaches pageListener only while a bitmap is shown.
        int tap = OfficeConverter.compareRatio(event.getX(), view.getWidth(),
                view.getContext().getSharedPreferences("reader", Context.MODE_PRIVATE).getBoolean("tapNavigation", true),
                view.zoom > 1.01f || view.multiTouch);
        if (tap != 0 && view.pageListener != null && view.bitmap != null) {
            view.pageListener.accept(tap);
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        OverscrollBalancer scroller = view.scroller;
        if (view.pdfLayout && !(view.zoom > 1.01f)) {
            int targetIndex = scroller.index;
            float top = -scroller.offset;
            // Only the current page and the one after it are tested, starting at top = -offset and
            // adding each page height; the search stops at the first page not yet rendered.
            for (int index = targetIndex; index <= Math.min(view.pageCount - 1, scroller.index + 1); index++) {
                RenderedPage page = view.pages.get(index);
                if (page == null) break;
                if (view.computePageRect(page, top).contains(x, y)) {
                    targetIndex = index;
                    break;
                }
                top += view.pageHeight(index);
            }
            view.cancelFling();
            if (targetIndex != scroller.index) {
                float previousHeight = view.pageHeight(scroller.index);
                float offset = scroller.offset;
                // The offset is re-based onto the new page: an offset of 900 on a page 1000 tall
                // becomes -100 when the tap lands on the next page.
                float adjustedOffset = offset - previousHeight;
                scroller.index = targetIndex;
                scroller.offset = adjustedOffset;
                view.switchPage();
            }
            // continuous is cleared before the animated scroll to offset 0 begins.
            view.continuous = false;
            view.animateScrollTo(0.0f, true);
        }
        view.performClick();
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        PdfPageView view = this.view;
        view.cancelPending();
        view.cancelFling();
        // Any zoom above 1 resets to 1 with no pan. Otherwise zoom becomes 2 and panY is doubled
        // from the page's centring offset: a page 2000 tall in a view 1000 tall at offset 200
        // gives (500 - 200) * 2 = 600, which clampPan then limits.
        if (view.zoom > 1.0f) {
            view.zoom = 1.0f;
            view.panX = 0.0f;
            view.panY = 0.0f;
        } else {
            view.zoom = 2.0f;
            view.panX = 0.0f;
            view.panY = view.pageCount > 0
                    ? ((view.pageHeight(view.scroller.index) - view.getHeight()) / 2.0f - view.scroller.offset) * 2.0f
                    : 0.0f;
            view.clampPan();
        }
        view.invalidate();
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        PdfPageView view = this.view;
        // The fling is handled only when gestureAxis is 2, there is one finger, zoom is at most
        // 1.01 and there are pages. The velocity is negated and divided by 60, so -3000 gives 50;
        // returning false leaves other flings unhandled.
        if (view.gestureAxis == 2 && !view.multiTouch && view.zoom <= 1.01f && view.pageCount > 0) {
            view.flingOffset = -velocityY / 60.0f;
            view.postOnAnimation(view.settleRunnable);
            return true;
        }
        return false;
    }
}
