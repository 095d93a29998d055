/*
 * Runs one frame of fling scrolling on the page view: it scrolls by the current fling offset,
 * decays that offset, and reposts itself.
 */
package app.reader;

public final class FlingAnimator implements Runnable {
   public final PdfPageView view;

   public FlingAnimator(PdfPageView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      PdfPageView view = this.view;
      // The fling stops once the offset is under half a unit or the view is zoomed in; an offset
      // of 10 falls below 0.5 after 36 frames.
      if (!(Math.abs(view.flingOffset) < 0.5F) && !(view.zoom > 1.01F)) {
         OverscrollBalancer scroller = view.scroller;
         int idx = scroller.index;
         float off = scroller.offset;
         view.scrollBy(view.flingOffset);
         view.flingOffset *= 0.92F;
         scroller = view.scroller;
         // Keep animating only while the position still changes.
         if (idx != scroller.index || off != scroller.offset) {
            view.postOnAnimation(this);
         }

      }
   }
}
