/*
 * Defers a call that shows the stored page on the activity, passing true, until the runnable is
 * run.
 */
package app.reader;

import kz.sellevex.pdf.MainActivity;

public final class ActivityCallRunnable implements Runnable {
   public final MainActivity activity;
   public final int page;

   public ActivityCallRunnable(MainActivity activity, int page) {
      this.activity = activity;
      this.page = page;
   }

   @Override
   public final void run() {
      this.activity.openPage(this.page, true);
   }
}
