/*
 * Posted by FolderLoadTask when a picked folder cannot be listed: ends the loading state when the
 * listing was to replace the shown document, then tells the user.
 */
package app.reader;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class FolderErrorTask implements Runnable {
    public final MainActivity activity;
    public final boolean reset;

    public FolderErrorTask(MainActivity activity, boolean reset) {
        this.activity = activity;
        this.reset = reset;
    }

    @Override
    public final void run() {
        if (reset) {
            activity.refreshState();
        }
        activity.showMessage(activity.getString(R.string.reader_error_access));
    }
}
