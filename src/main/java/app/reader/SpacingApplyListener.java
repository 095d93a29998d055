/*
 * "Apply" of the text layout dialog: stores line spacing, margins, alignment and hyphenation with
 * the offsets the dialog's bars use, then rebuilds the book page.
 */
package app.reader;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import kz.sellevex.pdf.MainActivity;

/**
 * Turns the dialog's controls into stored reader preferences, then asks the activity to lay the
 * book out again.
 */
public final class SpacingApplyListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SeekBar lineSpacing;
    public final SeekBar margins;
    public final RadioGroup alignment;
    public final RadioButton justify;
    public final CheckBox hyphenate;

    public SpacingApplyListener(MainActivity activity, SeekBar lineSpacing, SeekBar margins, RadioGroup alignment,
            RadioButton justify, CheckBox hyphenate) {
        this.activity = activity;
        this.lineSpacing = lineSpacing;
        this.margins = margins;
        this.alignment = alignment;
        this.justify = justify;
        this.hyphenate = hyphenate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // SeekBar progress starts at 0, so each value is offset before saving: line spacing 30 is
        // stored as 150 and margin 4 as 12. Justify is true only when the checked radio button is
        // the justify button.
        activity.prefs.edit().putInt("lineSpacing", lineSpacing.getProgress() + 120)
                .putInt("readerMargin", margins.getProgress() + 8)
                .putBoolean("textJustify", alignment.getCheckedRadioButtonId() == justify.getId())
                .putBoolean("textHyphenate", hyphenate.isChecked()).apply();
        // apply() updates the in-memory preferences at once, so the reload sees the new values.
        activity.reloadChapters();
    }
}
