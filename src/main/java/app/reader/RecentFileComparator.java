/*
 * Orders files for a list. Mode 0 puts the most recently opened first, using the "opened:" time
 * stored per file name and falling back to lastModified. Any other mode sorts case-insensitively
 * by the "name:" display name stored per file, falling back to the file name.
 */
package app.reader;

import java.io.File;
import java.util.Comparator;

import kz.sellevex.pdf.MainActivity;

public final class RecentFileComparator implements Comparator {
	public final int sortMode;
	public final MainActivity activity;

	public RecentFileComparator(MainActivity activity, int sortMode) {
		this.sortMode = sortMode;
		this.activity = activity;
	}

	@Override
	public final int compare(Object a, Object b) {
		int sortMode=this.sortMode;
		File x=(File)a,y=(File)b;
		MainActivity activity=this.activity;
		switch(sortMode){
			// y is compared against x so larger times come first, e.g. 200 before 100.
			case 0:return Long.compare(activity.prefs.getLong("opened:"+y.getName(),y.lastModified()),activity.prefs.getLong("opened:"+x.getName(),x.lastModified()));
			default:return activity.prefs.getString("name:"+x.getName(),x.getName()).compareToIgnoreCase(activity.prefs.getString("name:"+y.getName(),y.getName()));
		}
	}
}
