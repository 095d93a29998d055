/*
 * Runs one of three jobs chosen by mode, and that mode fixes what owner, arg1 and arg2 are. Mode 0
 * copies a staged file to a content Uri for MainActivity. Mode 1 asks an OpdsBrowser to follow a
 * link from a feed, and any other mode runs an OpdsBrowser search with a query string.
 */
package app.reader;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;
import app.messages.DialogMessages;

public final class ExportTask implements Runnable {
    public final Object owner;
    public final Object arg1;
    public final Object arg2;
    public final int mode;

    public ExportTask(Object owner, Object arg1, Object arg2, int mode) {
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                File staged = (File) arg1;
                Uri target = (Uri) arg2;
                try {
                    try (InputStream in = new FileInputStream(staged);
                         OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                        if (out != null) {
                            byte[] buffer = new byte[65536];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                            out.flush();
                        } else {
                            // A resolver that returns no stream is treated as a failure and goes
                            // through the same error path below.
                            throw new IOException(DialogMessages.localize(activity, "Нет доступа к выбранной папке."));
                        }
                    }
                    // MenuAction 6 is posted only after the whole copy finishes without an
                    // exception.
                    activity.runOnUi(new MenuAction(activity, 6));
                } catch (Exception error) {
                    // Every failure, the null-stream case included, is wrapped in an IOException
                    // with the ui_56 message and the original as its cause.
                    activity.showError(new IOException(activity.getString(R.string.ui_56), error));
                }
                break;
            }
            case 1: {
                OpdsBrowser browser = (OpdsBrowser) owner;
                OpdsFeed source = (OpdsFeed) arg1;
                FeedLink link = (FeedLink) arg2;
                browser.followLink(source, link);
                break;
            }
            default: {
                OpdsBrowser browser = (OpdsBrowser) owner;
                FeedLink link = (FeedLink) arg1;
                String query = (String) arg2;
                browser.handleSearch(link, query);
            }
        }
    }
}
