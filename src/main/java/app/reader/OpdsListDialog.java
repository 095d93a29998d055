/*
 * Builds a full-screen dialog in code that lists entries, with no layout resources. A header row
 * holds a back button, the title, an optional subtitle and an optional action button. Below it, a
 * ListView shows the entries through BookListAdapter, and ItemClickListener handles taps. A
 * message appears when the list is empty, and a next button appears when a next action is given.
 * show() stretches the window only after the dialog is shown. The helpers dp, makeText and
 * iconButton keep sizes and styling the same across the views built here.
 */
package app.reader;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import binding.EntryBinder;
import app.markdown.MarkdownPdfUtils;
import kz.sellevex.pdf.R;

public final class OpdsListDialog extends Dialog {
    public final Activity activity;

    /**
     * The adapter and the click listener receive the same entries list, so a clicked row index
     * refers to the entry that row displays.
     */
    public OpdsListDialog(Activity activity, String title, String subtitle, Runnable onBack,
            ArrayList entries,
            int actionIcon, String actionDesc, Runnable onAction,
            SearchDialogTask nextAction,
            EntryBinder binder) {
        super(activity);
        this.activity = activity;
        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(MarkdownPdfUtils.getBackgroundColor(activity));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), dp(8), dp(4), dp(8));
        header.setBackgroundColor(MarkdownPdfUtils.getSurfaceColor(activity));
        // The back button is always present and runs onBack.
        header.addView(iconButton(R.drawable.ic_chevron_left, activity.getString(R.string.opds_back), onBack), new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(dp(8), 0, dp(4), 0);
        TextView titleView = makeText(title, 20, MarkdownPdfUtils.getTextColor(activity));
        titleView.setMaxLines(2);
        titleView.setTypeface(null, Typeface.BOLD);
        titleBox.addView(titleView);
        // The subtitle view is added only for a non-null, non-empty subtitle, so a plain title
        // sits alone in the header.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleView = makeText(subtitle, 13, MarkdownPdfUtils.getSecondaryTextColor(activity));
            subtitleView.setSingleLine(true);
            titleBox.addView(subtitleView);
        }
        // Zero width with weight 1 lets the title area take all the width left between the 48dp
        // buttons.
        header.addView(titleBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // With a null onAction, no button is created and actionIcon and actionDesc are ignored.
        if (onAction != null)
            header.addView(iconButton(actionIcon, actionDesc, onAction), new LinearLayout.LayoutParams(dp(48), dp(48)));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        final ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(MarkdownPdfUtils.getSurfaceColor(activity)));
        list.setDividerHeight(dp(1));
        // Turning off clipping together with the side padding lets rows scroll through the padded
        // edges.
        list.setClipToPadding(false);
        list.setPadding(dp(12), 0, dp(12), 0);
        list.setAdapter(new BookListAdapter(this, entries, activity, binder));
        list.setOnItemClickListener(new ItemClickListener(entries));
        // Zero height with weight 1 makes the list fill whatever height the header, the empty
        // message and the next button leave over.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // The empty message is placed under the zero-item list rather than replacing it.
        if (entries.isEmpty()) {
            TextView empty = makeText(activity.getString(R.string.opds_no_entries), 16, MarkdownPdfUtils.getSecondaryTextColor(activity));
            empty.setGravity(Gravity.CENTER);
            root.addView(empty, new LinearLayout.LayoutParams(-1, dp(64)));
        }
        if (nextAction != null) {
            Button next = new Button(activity);
            next.setText(R.string.opds_next);
            next.setTextColor(MarkdownPdfUtils.getTextColor(activity));
            // Both RunnableClickListener and CancelListener take a kind argument next to the
            // runnable they wrap.
            next.setOnClickListener(new RunnableClickListener(nextAction, 0));
            root.addView(next, new LinearLayout.LayoutParams(-1, dp(52)));
        }
        setContentView(root);
        // Cancelling the dialog, for example with the back key, hands onBack to CancelListener,
        // the same runnable the header's back button uses.
        setOnCancelListener(new CancelListener(onBack, 1));
    }

    /**
     * Converts density-independent pixels to pixels and rounds. At density 2.75, dp(48) gives 132
     * and dp(4) gives round(11.0) = 11.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    public final TextView makeText(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        // Long text is cut with an ellipsis. This applies together with the title's two-line cap
        // and the subtitle's single line.
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
    public final ImageButton iconButton(int icon, String desc, Runnable click) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        MarkdownPdfUtils.applyThemeTint(button);
        button.setContentDescription(desc);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        TypedValue pressed = new TypedValue();
        // Resolves the theme's borderless selectable background, so a pressed icon shows feedback
        // without a rectangular button frame.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, pressed, true);
        button.setBackgroundResource(pressed.resourceId);
        button.setOnClickListener(new RunnableClickListener(click, 1));
        return button;
    }
    /**
     * The window is sized after super.show(). A transparent background and MATCH_PARENT on both
     * axes make the dialog fill the screen with the root's own background.
     */
    @Override public void show() {
        super.show();
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(-1, -1);
    }
}
