/*
 * Adapter for a file-picking dialog, fed by fields of the owning FontEmbedder. fontDict holds the
 * File array, cmap the display names at the same indices, document the file to highlight and
 * context the MainActivity. Each row shows a name of up to two lines, a format-and-size line, and
 * a 48dp button whose click goes through ItemActionClickListener with the row index.
 */
package app.reader;

import android.app.Dialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.markdown.MarkdownPdfUtils;

import java.io.File;
import java.util.Locale;

import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

public final class FileListAdapter extends BaseAdapter {
	public final FontEmbedder owner;
		public final Dialog dialog;

	public FileListAdapter(FontEmbedder owner, Dialog dialog) { this.owner = owner; this.dialog = dialog; }
	/**
	 * The count follows fontDict, so cmap must have at least as many entries or getView goes out
	 * of bounds.
	 */
	@Override public final int getCount(){return ((File[])owner.fontDict).length;}
	@Override public final Object getItem(int i){return ((File[])owner.fontDict)[i];}
	@Override public final long getItemId(int i){return i;}
	/**
	 * convertView is ignored, so a new row is built on every call.
	 */
	@Override
	public final View getView(int i, View convertView, ViewGroup parent) {
		String[] st = (String[]) owner.cmap;
		MainActivity context = (MainActivity) owner.context;
		int p = owner.dpToPx(8);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(android.view.Gravity.CENTER_VERTICAL);
		int verticalPad = owner.dpToPx(12);
		row.setPadding(p, verticalPad, 0, verticalPad);
		File[] files = (File[]) owner.fontDict;
		// Only the row equal to owner.document gets the surface colour; the rest are transparent.
		row.setBackgroundColor(files[i].equals((File) owner.document) ?
				MarkdownPdfUtils.getSurfaceColor(context) : android.graphics.Color.TRANSPARENT);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView t = owner.createLabel(st[i], 16);
		t.setMaxLines(2);
		// A middle ellipsis keeps both the start and the end of a long name visible.
		t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		column.addView(t);
		// Second line such as "EPUB · 1.2 MB", with the format upper-cased from formatOf.
		t = owner.createLabel(FileNameUtil.formatOf(files[i]).toUpperCase(Locale.ROOT)+" · "+
				Formatter.formatShortFileSize(context, files[i].length()), 12);
		t.setTextColor(MarkdownPdfUtils.getSecondaryTextColor(context));
		t.setPadding(0,owner.dpToPx(4),0,0);
		column.addView(t);
		row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// Delete button for this entry.
		View b = owner.createIconButton(context.getString(R.string.ui_17)+": "+st[i], android.R.drawable.ic_menu_delete);
		// Not focusable, so the list row can still receive item clicks.
		b.setFocusable(false);
		b.setOnClickListener(new ItemActionClickListener(this, dialog, i));
		row.addView(b, new LinearLayout.LayoutParams(owner.dpToPx(48), owner.dpToPx(48)));
		return row;
	}
}
