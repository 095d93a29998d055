/*
 * Handles a click in one of two dialogs: mode 0 saves the current reading position as a bookmark,
 * and any other mode follows the chosen OPDS link. owner, items and extra hold different types per
 * mode and are cast back in each branch.
 */
package app.reader;

import android.content.DialogInterface;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;

import kz.sellevex.pdf.MainActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener
{

	public final Object owner;

	public final Object extra;

	public final AbstractCollection items;

	public final int mode;

	public DialogChoiceListener(Object owner, AbstractCollection items, Object extra, int mode)
	{
		this.mode = mode;
		this.owner = owner;
		this.items = items;
		this.extra = extra;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (mode)
		{
			case 0:
			{
				MainActivity activity = (MainActivity)owner;
				HashSet bookmarks = (HashSet)items;
				String key = (String)extra;

				// saveState runs first so currentPage and the stored fraction reflect the position
				// being bookmarked.
				activity.saveState();
				int page = activity.currentPage;
				float fraction = activity.prefs.getFloat(activity.scrollKey(), 0.0F);
				boolean continuous = activity.book == null && activity.pageView.pdfLayout
					&& activity.pageView.continuous;
				// A negative page, or a fraction that is NaN, infinite or outside 0 to 1, throws
				// instead of storing an entry.
				if (page < 0 || Float.isInfinite(fraction) || Float.isNaN(fraction) || fraction < 0.0F || fraction > 1.0F)
				{
					throw new IllegalArgumentException();
				}
				// bookmark entry: page:fraction, tagged when saved in continuous mode
				bookmarks.add(page + ":" + Float.toString(fraction) + (continuous ? ":continuous" : ""));
				// The set is written back under key and the bookmark list is refreshed. Page 12 at
				// fraction 0.25 in continuous mode is stored as 12:0.25:continuous.
				activity.prefs.edit().putStringSet(key, bookmarks).apply();
				activity.refreshBookmarks();
			}
			break;
			default:
			{
				OpdsBrowser loader = (OpdsBrowser)owner;
				ArrayList<FeedLink> acquisitions = (ArrayList)items;
				OpdsFeed feed = (OpdsFeed)extra;

				// which indexes the acquisitions list directly, so the list order must match the
				// dialog's items.
				FeedLink target = acquisitions.get(which);
				if (target.isAcquisition())
				{
					loader.followLink(feed, target);
				}
				else
				{
					loader.openFeedLink(target);
				}
			}
			break;
		}
	}
}
