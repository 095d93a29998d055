/*
 * Does one of two jobs, picked by the constructor used. Mode 0 searches every page of a session
 * for a query and posts a SearchResultsTask, or an error, to the UI. Mode 1 makes an opened
 * session the activity's current document. It resets search and saved state and copies the session
 * fields into the activity. It restores the saved page, records recent-file and usage data in
 * preferences, and clears render caches. Finally it shows the reader and opens the page.
 */
package app.reader;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Objects;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.markdown.MarkdownPdfUtils;
import binding.EntryBinder;
import tasks.DismissDialogTask;
import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;

public final class DocumentSessionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final DocumentSession document;
    public final Serializable payload;
    public final String displayName;
    public final Object extra;

    /**
     * Search mode: payload holds the cancel flag and extra holds the progress dialog, both cast
     * back in run().
     */
    public DocumentSessionTask(MainActivity activity, DocumentSession session, String query,
            AtomicBoolean cancelled, ProgressDialog progress) {
        mode = 0;
        this.activity = activity;
        document = session;
        displayName = query;
        payload = cancelled;
        extra = progress;
    }

    /**
     * Open mode: the type is kept in extra, which run() reads as the document type.
     */
    public DocumentSessionTask(MainActivity activity, DocumentSession session, File file,
            String displayName, String type) {
        mode = 1;
        this.activity = activity;
        document = session;
        payload = file;
        this.displayName = displayName;
        extra = type;
    }

    @Override public void run() {
        switch (mode) {
        case 0: {
            MainActivity owner = activity;
            DocumentSession session = document;
            String query = displayName;
            AtomicBoolean cancelled = (AtomicBoolean) payload;
            ProgressDialog progress = (ProgressDialog) extra;
            try {
                Objects.requireNonNull(session);
                // The continuation is polled during the search, so cancellation or activity
                // destruction can end it early.
                List matches = MarkdownPdfUtils.findMatchesInPages(
                    new EntryBinder(session), session.pageCount, query,
                    new SearchContinuation(owner, cancelled, 0));
                owner.runOnUi(new SearchResultsTask(
                    owner, progress, cancelled, session, matches, query));
            } catch (Exception | OutOfMemoryError e) {
                owner.runOnUi(new DismissDialogTask(progress, 1));
                owner.showError(e);
            }
            break;
        }
        default: {
            File file = (File) payload;
            String type = (String) extra;
            MainActivity owner = activity;
            owner.savedState = null;
            owner.savedStateExtra = null;
            // A pending mode of -1 means none is queued; a queued mode is applied once and then
            // cleared.
            if (owner.pendingMode >= 0) {
                owner.readingMode = owner.pendingMode;
                owner.pendingMode = -1;
            }
            owner.pendingFindQuery = "";
            owner.pendingFindIndex = -1;
            DocumentSession session = document;
            owner.tocEntries = session.outline;
            owner.sourceView = session.sourceView;
            owner.currentFile = file;
            owner.documentTitle = displayName;
            owner.documentType = type;
            owner.book = session.book;
            owner.pageCount = session.pageCount;
            // Clamps the saved page into range: a saved 12 with 10 pages gives 9, and a saved -3
            // gives 0.
            owner.currentPage = Math.min(Math.max(0, owner.prefs.getInt(
                "page:" + owner.documentKey(), 0)), owner.pageCount - 1);
            owner.prefs.edit().putString("last", file.getName())
                .putString("name:" + file.getName(), displayName)
                .putLong("opened:" + file.getName(), System.currentTimeMillis())
                .apply();
            SharedPreferences usage = owner.getSharedPreferences("reader", 0);
            long now = System.currentTimeMillis();
            // Whole days since the epoch in UTC; for example, 1.5 days in milliseconds gives day
            // 1.
            long day = now / 86_400_000;
            SharedPreferences.Editor edit = usage.edit();
            if (!usage.contains("reviewFirst"))
                edit.putLong("reviewFirst", now);
            // reviewDays counts distinct days with at least one open: a second open on the same
            // day leaves it unchanged.
            if (usage.getLong("reviewDay", -1) != day)
                edit.putLong("reviewDay", day).putInt("reviewDays",
                    usage.getInt("reviewDays", 0) + 1);
            edit.apply();
            // A value of -1 marks that no page is rendered, so openPage cannot reuse output from
            // the previous document.
            owner.renderedPage = -1;
            owner.pageCache.clear();
            owner.showReader(true);
            owner.titleView.setText(displayName);
            owner.titleView.setTextSize(16);
            owner.placeholderView.setVisibility(View.GONE);
            owner.busy = false;
            // Opening the page comes last, after the controls are visible and busy is cleared.
            owner.openPage(owner.currentPage, true);
            break;
        }
        }
    }
}
