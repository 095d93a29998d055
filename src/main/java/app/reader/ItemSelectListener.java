/*
 * A tapped search result: in a book, opens its section and finds the word there (the rank of the
 * hit among the hits of the same section); in a page document, goes to its page.
 */
package app.reader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kz.sellevex.pdf.MainActivity;

public final class ItemSelectListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final boolean text;
    public final String query;
    public final List results;

    public ItemSelectListener(MainActivity activity, AlertDialog dialog, boolean text, String query, List results) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
        this.query = query;
        this.results = results;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        SearchResult hit = (SearchResult) results.get(position);
        if (text) {
            int rank = 0;
            for (int i = 0; i < position; i++) {
                if (((SearchResult) results.get(i)).page == hit.page) rank++;
            }
            activity.saveState();
            activity.pendingFindQuery = query;
            activity.pendingFindIndex = rank;
            activity.findPending = true;
            activity.openPage(hit.page, false);
        } else {
            activity.goToPage(hit.page);
        }
    }
}
