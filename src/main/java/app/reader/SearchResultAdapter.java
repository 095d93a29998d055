/*
 * Builds list rows for text search results. Each row shows a bold source label followed by a
 * 1-based page number, then the result's snippet with the matched range emphasised, then a fixed
 * hint line. Every getView call creates a fresh row using the MainActivity's helpers (dp,
 * createTextView) and its surface colour. Positions index straight into the list as it was passed
 * in.
 */
package app.reader;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.markdown.MarkdownPdfUtils;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class SearchResultAdapter extends BaseAdapter {

  /**
   * Every element must be a SearchResult, because getView casts each one.
   */
  public final List results;
  /**
   * Chooses which of two label strings comes before the page number in each row title.
   */
  public final boolean chapterResults;

  public SearchResultAdapter(MainActivity activity, List results, boolean chapterResults) {
    this.activity = activity;
    this.results = results;
    this.chapterResults = chapterResults;
  }

  @Override public int getCount() {
    return results.size();
  }

  @Override public Object getItem(int position) {
    return results.get(position);
  }

  @Override public long getItemId(int position) {
    // The position doubles as the id, so ids change whenever the list is reordered.
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    SearchResult result = (SearchResult) results.get(position);
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
    row.setBackgroundColor(MarkdownPdfUtils.getSurfaceColor(activity));
    String source = chapterResults
        ? activity.getString(R.string.ui_35)
        : activity.getString(R.string.ui_38);
    // result.page counts from zero, so a result on page 0 is titled with the label followed by 1.
    TextView title = activity.createTextView(source + (result.page + 1), 16);

    title.setTypeface(null, Typeface.BOLD);
    row.addView(title);

    // Highlight the matched range inside the snippet.
    SpannableString text = new SpannableString(result.text);
    // start and end must satisfy 0 <= start <= end <= snippet length, or setSpan throws
    // IndexOutOfBoundsException. All three spans cover the same range.
    text.setSpan(new StyleSpan(Typeface.BOLD),
        result.start,
        result.end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new BackgroundColorSpan(Color.rgb(255, 224, 130)),
        result.start,
        result.end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.setSpan(new ForegroundColorSpan(Color.rgb(35, 42, 37)),
        result.start,
        result.end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    TextView snippet = activity.createTextView("", 17);
    // The text is set as the styled CharSequence so that the three spans stay on the view.
    snippet.setText(text);
    row.addView(snippet);

    TextView hint = activity.createTextView(activity.getString(R.string.reader_search_open_result), 14);
    hint.setTypeface(null, Typeface.BOLD);
    row.addView(hint);
    return row;
  }

  public final MainActivity activity;
}
