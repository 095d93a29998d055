/*
 * Deletes one bookmark from a stored string set when a dialog button is clicked, then saves the
 * set under prefKey and refreshes the bookmark list.
 */
package app.reader;

import android.content.DialogInterface;

import java.util.HashSet;

import kz.sellevex.pdf.MainActivity;

public final class RemoveEntryClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final HashSet entries;
    public final ScrollPosition bookmark;
    public final String prefKey;

    public RemoveEntryClickListener(MainActivity activity, HashSet entries, ScrollPosition bookmark, String prefKey) {
        this.activity = activity;
        this.entries = entries;
        this.bookmark = bookmark;
        this.prefKey = prefKey;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The key must match the stored format exactly: page 3, offset 0.5, continuous gives
        // "3:0.5:continuous"; a mismatch removes nothing.
        String key = bookmark.page + ":" + Float.toString(bookmark.scrollOffset) + (bookmark.continuous ? ":continuous" : "");
        entries.remove(key);
        activity.prefs.edit().putStringSet(prefKey, entries).apply();
        activity.refreshBookmarks();
    }
}
