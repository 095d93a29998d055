/*
 * Handles taps on a bookmark list and opens a second dialog for the chosen bookmark. Its buttons
 * can jump to the position, remove the bookmark through RemoveEntryClickListener, or close.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class BookmarkDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ArrayList choices;
    public final String[] titles;
    public final HashSet bookmarks;
    public final String name;

    public BookmarkDialogListener(MainActivity activity, ArrayList choices, String[] titles, HashSet bookmarks, String name) {
        this.activity = activity;
        this.choices = choices;
        this.titles = titles;
        this.bookmarks = bookmarks;
        this.name = name;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        MainActivity owner = activity;
        // The index which is used for both choices and titles, so the two lists must stay parallel
        // and the same length.
        ScrollPosition position = (ScrollPosition) choices.get(which);
        new AlertDialog.Builder(owner).setTitle(titles[which])
            .setPositiveButton(owner.getString(R.string.ui_40), new ReaderMenuListener(owner, position, 2))
            .setNeutralButton(owner.getString(R.string.ui_24),
                new RemoveEntryClickListener(owner, bookmarks, position, name))
            .setNegativeButton(owner.getString(R.string.ui_23), null).show();
    }
}
