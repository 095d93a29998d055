/*
 * Opens a document on the activity in one of two ways, chosen by the constructor that built the
 * task. (activity, page, uri) calls openRecent(page) when page is non-negative and otherwise opens
 * uri. (activity, uri, page) calls openFolder with true as its third argument.
 */
package app.reader;

import android.net.Uri;

import kz.sellevex.pdf.MainActivity;

public final class NavigationTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int page;
    public final Uri uri;

    public NavigationTask(MainActivity activity, int page, Uri uri) {
        this.kind = 0;
        this.activity = activity;
        this.page = page;
        this.uri = uri;
    }

    public NavigationTask(MainActivity activity, Uri uri, int page) {
        this.kind = 1;
        this.activity = activity;
        this.uri = uri;
        this.page = page;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                if (page >= 0) {
                    activity.openRecent(page);
                } else {
                    activity.openUri(uri);
                }
                break;
            }
            default: {
                activity.openFolder(uri, page, true);
            }
        }
    }
}
