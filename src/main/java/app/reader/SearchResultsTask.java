/*
 * Runs after a document search and shows its results. It always dismisses the progress dialog and
 * clears the busy state. It shows results only if the search was not cancelled and its session is
 * still the current document. An empty list gives a simple message; otherwise a tall dialog lists
 * the matches, and its item listener can close the dialog.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.markdown.MarkdownPdfUtils;
import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class SearchResultsTask implements Runnable {
    public final MainActivity activity;
    public final ProgressDialog progress;
    public final AtomicBoolean cancelled;
    public final DocumentSession document;
    public final List results;
    public final String query;

    public SearchResultsTask(MainActivity activity, ProgressDialog progress, AtomicBoolean cancelled,
            DocumentSession session, List matches, String query) {
        this.activity = activity;
        this.progress = progress;
        this.cancelled = cancelled;
        document = session;
        results = matches;
        this.query = query;
    }

    @Override public void run() {
        MainActivity owner = activity;
        List matches = results;
        // Cleanup happens before the check below, so a cancelled or outdated search still releases
        // the UI.
        progress.dismiss();
        owner.busy = false;
        owner.updateControls();
        if (!cancelled.get()
                && document == owner.session) {
            if (matches.isEmpty())
                new AlertDialog.Builder(owner).setMessage(R.string.reader_search_empty)
                    .setPositiveButton(owner.getString(R.string.ui_58), null).show();
            else {
                DocumentReader book = owner.book;
                // Whether a book is loaded decides, for both the adapter and the click listener,
                // how matches are treated.
                boolean text = book != null;
                LinearLayout box = new LinearLayout(owner);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(owner.dp(16), owner.dp(8),
                    owner.dp(16), 0);
                box.addView(owner.createTextView(
                    owner.getString(R.string.reader_search_results, query, matches.size()),
                    16));
                TextView hint = owner.createTextView(
                    owner.getString(R.string.reader_search_result_hint), 14);
                hint.setTextColor(MarkdownPdfUtils.getSecondaryTextColor(owner));
                box.addView(hint);
                ListView resultList = new ListView(owner);
                resultList.setDividerHeight(owner.dp(8));
                resultList.setAdapter(new SearchResultAdapter(owner, matches, text));
                // Height 0 with weight 1 lets the list fill the space left under the two text
                // lines.
                box.addView(resultList, new LinearLayout.LayoutParams(
                    -1, 0, 1));
                AlertDialog dialog = new AlertDialog.Builder(owner)
                    .setTitle(R.string.reader_search).setView(box)
                    .setNegativeButton(owner.getString(R.string.ui_18), null).create();
                // The listener is added after create() because it needs the dialog it belongs to.
                resultList.setOnItemClickListener(new ItemSelectListener(
                    owner, dialog, text, query, matches));
                dialog.show();
                // The layout is set after show(), when the window exists: full width, and 80% of
                // screen height, so 2000 pixels gives 1600.
                dialog.getWindow().setLayout(-1,
                    (int) (owner.getResources().getDisplayMetrics()
                        .heightPixels * .8f));
            }
        }
    }
}
