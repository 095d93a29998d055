/*
 * Handles the confirm button of a search dialog in one of two ways chosen by mode. Mode 0 runs a
 * full-text search of the open document on the activity's executor behind a cancellable progress
 * dialog; any other mode passes the query to an OPDS browser together with the link it belongs to.
 * The untyped fields are cast to the types each mode expects.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class SearchClickListener implements View.OnClickListener {
    public final int mode;
    public final Object input2;
    public final EditText input;
    public final Object target;

    public SearchClickListener(Object activityRef, EditText et, Object ref2, int type) {
        mode = type;
        input2 = activityRef;
        input = et;
        target = ref2;
    }

    @Override
    public final void onClick(View v) {
        int m = this.mode;
        Object ref2 = this.target;
        EditText et = this.input;
        Object ref = this.input2;
        if (m == 0) {
            MainActivity ctx = (MainActivity) ref;
            AlertDialog d = (AlertDialog) ref2;
            String q = et.getText().toString().trim();
            // A query that is empty after trimming is ignored and leaves the dialog open.
            if (!q.isEmpty()) {
                d.dismiss();
                DocumentSession pdf = ctx.session;
                ctx.busy = true;
                // The running search is cancelled before the new flag is stored, so the new flag
                // is shared only by the new progress dialog's cancel listener and the new
                // background task.
                ctx.cancelSearch();
                AtomicBoolean cancelled = new AtomicBoolean();
                ctx.searchCancelled = cancelled;
                ProgressDialog pd = new ProgressDialog(ctx);
                ctx.progressDialog = pd;
                pd.setMessage(ctx.getString(R.string.reader_searching));
                pd.setCancelable(true);
                pd.setOnCancelListener(new CancelFlagListener(cancelled, 0));
                pd.show();
                ctx.executor.execute(new DocumentSessionTask(ctx, pdf, q, cancelled, pd));
            }
        } else {
            OpdsBrowser browser = (OpdsBrowser) ref;
            FeedLink link = (FeedLink) ref2;
            String searchTerm = et.getText().toString().trim();
            if (!searchTerm.isEmpty()) {
                browser.handleSearch(link, searchTerm);
            }
        }
    }
}
