/*
 * Saves the checked state from a multi-choice dialog as the tapNavigation preference. The item
 * index is ignored.
 */
package app.reader;

import android.content.DialogInterface;

import kz.sellevex.pdf.MainActivity;

public final class TapNavListener implements DialogInterface.OnMultiChoiceClickListener {
    public final MainActivity activity;

    public TapNavListener(MainActivity activity) { this.activity = activity; }

    @Override public void onClick(DialogInterface d, int i, boolean on) {
        activity.prefs.edit().putBoolean("tapNavigation", on).apply();
    }
}
