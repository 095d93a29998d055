/*
 * Consumes results for MainActivity. Mode 0 opens a LinkTarget; every other mode takes a
 * FileRef and starts opening its file in the background.
 */
package app.reader;


import java.util.Collections;
import java.util.function.Consumer;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class OpenResultConsumer implements Consumer {
  public final int              mode;
  public final MainActivity activity;

  public OpenResultConsumer(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void accept(Object item) {
    switch (mode) {
      case 0:
        activity.openLink((LinkTarget) item);
        break;

      default:
        FileRef file = (FileRef) item;
        // A result arriving while the activity is gone or busy is discarded.
        if (activity.destroyed || activity.loading) {
          file.file.delete();
        } else {
          // The old document, page index, page list and pending state are cleared before
          // saveState. loading is raised before TaskRunnable is queued, so a second result
          // arriving meanwhile has its file deleted by the check above.
          activity.executor.execute(new MenuAction(activity, 4));
          activity.folderIndex = -1;
          activity.folderEntries = Collections.EMPTY_LIST;
          activity.errorHandler = null;
          activity
              .saveState();
          activity.loading = true;
          activity.showProgress();
          activity.statusText.setText(
              activity.getString(R.string.ui_32));
          activity.executor.execute(new TaskRunnable(4, activity, file));
        }

        break;
    }
  }

  public Consumer andThen(Consumer next) {
    // Composes as Consumer.andThen does: this consumer runs first, then next.
    return Consumer.super.andThen(next);
  }
}
