/*
 * Runs the selected menu entry's action when a row is tapped. The position indexes straight into
 * items, which must hold MenuEntry objects in row order.
 */
package app.reader;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemClickListener implements AdapterView.OnItemClickListener
{

	public final ArrayList items;

	public ItemClickListener(ArrayList items)
	{
		this.items = items;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		((MenuEntry) items.get(position)).onSelect.run();
	}
}
