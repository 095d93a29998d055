/*
 * The views of one BookListAdapter row, kept in the row's tag so a recycled row is rebound
 * without looking its children up again.
 */
package app.reader;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public final class RowViewHolder {
	public ImageView icon;
	public TextView title, subtitle;
	public ImageButton actionButton;
}
