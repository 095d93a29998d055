/*
 * Runs one of two background jobs picked by mode, casting four untyped slots to the types that job
 * needs. Mode 0 extracts one archive entry into a pipe on an extractor thread and hands any
 * failure to the reading SizeLimitedPipeStream. Any other mode runs a document search and posts
 * the outcome, a cancellation notice or an error back through runOnUi.
 */
package extractor;

import android.app.ProgressDialog;

import com.github.junrar.rarfile.FileHeader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;

import app.reader.BackgroundTask;
import app.reader.SearchContinuation;

import tasks.DismissDialogTask;

public final class TaskRunnable implements Runnable {
    public final Object owner;
    public final Object source;
    public final Object extra;
    public final Object sink;
public final int mode;

    public TaskRunnable(Object owner, Object source, Object extra, Object sink, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.source = source;
this.extra = extra;
        this.sink = sink;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            RarArchive reader = (RarArchive) owner;
            FileHeader header = (FileHeader) source;
            PipedOutputStream pipe = (PipedOutputStream) extra;
            SizeLimitedPipeStream stream = (SizeLimitedPipeStream) sink;
            try {
                reader.extractFile(header, pipe);
            } catch (final Throwable t) {
                // The failure is stored rather than thrown because nothing on this thread would
                // see it; the pipe reader checks error once the pipe reports end of stream and
                // rethrows it wrapped in an IOException.
                stream.error = t;
            } finally {
                try {
                    // Closing in finally lets the reader reach end of stream even after a failure
                    // instead of waiting for more bytes; error is written before this close.
                    pipe.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
            break;
        default:
            MainActivity mainActivity = (MainActivity) owner;
            DocumentSession session = (DocumentSession) source;
            AtomicBoolean cancelled = (AtomicBoolean) extra;
            ProgressDialog progressDialog = (ProgressDialog) sink;
            final int launchMode = MainActivity.launchMode;
            try {
                final boolean success = session.containsText(new SearchContinuation(mainActivity, cancelled, 1));
                mainActivity.runOnUi(new BackgroundTask(mainActivity,progressDialog, cancelled, session, success));
            } catch (final InterruptedIOException unused) {
                // An InterruptedIOException posts task 3 and, unlike the branch below, is not
                // passed to showError.
                mainActivity.runOnUi(new app.reader.TaskRunnable(3, mainActivity, progressDialog));
            } catch (Exception | OutOfMemoryError e) {
                // Any other exception, and an OutOfMemoryError, dismisses the progress dialog on
                // the UI thread and is then reported.
                mainActivity.runOnUi(new DismissDialogTask(progressDialog, 1));
                mainActivity.showError(e);
            }
            break;
        }
    }
}
