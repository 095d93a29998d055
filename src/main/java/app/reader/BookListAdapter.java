/*
 * Adapter that builds the rows of an OPDS entry list. Each row has a cover icon, a title, an
 * optional summary and an optional action button. Rows are built in code once and reused through a
 * holder kept in the view tag. Covers come from the browser's cache when present; otherwise a
 * CoverImageTask is queued on the browser's executor, together with a pending token, the current
 * cover generation and the auth session.
 */
package app.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

import app.lookup.ButtonListener;
import app.markdown.MarkdownPdfUtils;
import auth.AuthSession;
import binding.EntryBinder;
import kz.sellevex.pdf.R;

public final class BookListAdapter extends BaseAdapter {
    public final OpdsListDialog helper;
    public final ArrayList items;
    public final Activity activity;
    public final EntryBinder loader;

    public BookListAdapter(OpdsListDialog helper, ArrayList items, Activity activity, EntryBinder loader) {
        this.helper = helper;
        this.items = items;
        this.activity = activity;
        this.loader = loader;
    }

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    /**
     * The position itself is the id, so ids are stable only while items does not change.
     */
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int i, View old, ViewGroup parent) {
        MenuEntry entry = (MenuEntry) items.get(i);
        View row = old;
        RowViewHolder views;
        // A null recycled view means a new row is built; otherwise its holder is taken from the
        // tag and only the content is rebound below.
        if (row == null) {
            Activity context = activity;
            LinearLayout line = new LinearLayout(context);
            row = line;
            line.setGravity(Gravity.CENTER_VERTICAL);
            // DEFAULT_TYPE is 0 here, giving zero horizontal padding.
            row.setPadding(DEFAULT_TYPE, helper.dp(12), DEFAULT_TYPE, helper.dp(12));
            row.setMinimumHeight(helper.dp(92));
            views = new RowViewHolder();
            views.icon = new ImageView(context);
            views.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            line.addView(views.icon, new LinearLayout.LayoutParams(
                helper.dp(44), helper.dp(64)));
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(helper.dp(14), DEFAULT_TYPE, helper.dp(8), DEFAULT_TYPE);
            views.title = helper.makeText(
                "", 17, MarkdownPdfUtils.getTextColor(context));
            views.title.setMaxLines(2);
            text.addView(views.title);
            views.subtitle = helper.makeText(
                "", 14, MarkdownPdfUtils
                    .getSecondaryTextColor(context));
            views.subtitle.setMaxLines(2);
            views.subtitle.setPadding(DEFAULT_TYPE, helper.dp(4), DEFAULT_TYPE, DEFAULT_TYPE);
            text.addView(views.subtitle);
            // Width 0 with weight 1 lets the text column take all the space the icon and button
            // leave free.
            line.addView(text,
                new LinearLayout.LayoutParams(DEFAULT_TYPE, -2, 1));
            views.actionButton = helper.iconButton(
                R.drawable.ic_save_alt, "", new ButtonListener(2));
            line.addView(views.actionButton, new LinearLayout.LayoutParams(
                helper.dp(48), helper.dp(48)));
            row.setTag(views);
        } else views = (RowViewHolder) row.getTag();
        views.title.setText(entry.title);
        views.subtitle.setText(entry.summary);
        views.subtitle.setVisibility(entry.summary.isEmpty() ? View.GONE : View.VISIBLE);
        // The icon is tagged with the current entry's cover URL and reset to the default image every
        // time, because a recycled row may still show an earlier entry's cover.
        views.icon.setTag(entry.coverUrl);
        views.icon.setImageResource(entry.iconRes);
        MarkdownPdfUtils.applyThemeTint(views.icon);
        views.icon.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Entries with a null cover URL keep only their resource icon and never start a cover load.
        if (entry.coverUrl != null) {
            ImageView icon = views.icon;
            OpdsBrowser browser = (OpdsBrowser) loader.target;
            HashSet pending = browser.tasks;
            Bitmap bitmap = browser.bitmapCache.get(entry.coverUrl);
            if (bitmap != null) {
                // A bitmap cover has its tint removed, since applyThemeTint just tinted the
                // placeholder.
                icon.clearColorFilter();
                icon.setImageBitmap(bitmap);
            } else {
                // The generation and session are read now, so the task carries the browser state
                // from the moment the load was queued.
                long generation = browser.generation;
                AuthSession session = browser.authSession;
                CancelableRequest token = new CancelableRequest();
                // The token is added before the task is submitted, so the task cannot finish
                // before its token is recorded.
                pending.add(token);
                try {
                    browser.pool.execute(new CoverImageTask(
                        browser, entry.coverUrl, session, token, generation, icon));
                } catch (RejectedExecutionException e) {
                    // The executor is shut down; forget the pending load.
                    pending.remove(token);
                }
            }
        }
        // The button is kept out of focus so that list navigation and row clicks still go to the
        // row.
        views.actionButton.setFocusable(false);
        views.actionButton.setFocusableInTouchMode(false);
        // The button is shown only when the entry has a second action, which
        // ActionClickListener kind 0 runs on click.
        views.actionButton.setVisibility(entry.onAction != null ? View.VISIBLE : View.GONE);
        views.actionButton.setImageResource(entry.actionIconRes);
        views.actionButton.setContentDescription(entry.actionDescription);
        views.actionButton.setOnClickListener(new ActionClickListener(entry, 0));
        return row;
    }

    /**
     * Zero, used for padding and for the weighted width.
     */
    public static final int DEFAULT_TYPE = 0;
}
