/*
 * Stores a reading position reported by the page: section n goes into sectionIndex and fraction p
 * into sectionProgress, then pageTurnAction runs. Unlike the seek and measure tasks it doesn't require
 * scrollEnabled. It still needs a live view, matching pageToken, a valid section and a finite p
 * from 0 to 1.
 */
package app.reader;

public final class PositionUpdateTask implements Runnable {
	public final ReaderBridge bridge;
	public final String url;
	public final int unit;
	public final float range;

	public PositionUpdateTask(ReaderBridge bridge, String url, int unit, float range) {
		this.bridge = bridge;
		this.url = url;
		this.unit = unit;
		this.range = range;
	}

	@Override
	public final void run() {
		ReaderBridge b=bridge;
		String u=url;
		int n=unit;
		float p=range;
		ReaderWebView v=b.host;
		if(!v.destroyed&&v.book!=null&&v.pageToken.equals(u)&&n>=0&&n<v.book.sections.size()&&!Float.isInfinite(p)&&!Float.isNaN(p)&&p>=0&&p<=1){
			v.sectionIndex=n;v.sectionProgress=p;
			if(v.pageTurnAction!=null) v.pageTurnAction.run();
		}
	}
}
