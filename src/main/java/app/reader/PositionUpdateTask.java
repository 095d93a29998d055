/*
 * Stores a reading position reported by the page: section goes into sectionIndex and fraction
 * into sectionProgress, then pageTurnAction runs. Unlike the seek and measure tasks it doesn't require
 * scrollEnabled. It still needs a live view, matching pageToken, a valid section and a finite fraction
 * from 0 to 1.
 */
package app.reader;

public final class PositionUpdateTask implements Runnable {
	public final ReaderBridge bridge;
	public final String token;
	public final int section;
	public final float fraction;

	public PositionUpdateTask(ReaderBridge bridge, String token, int section, float fraction) {
		this.bridge = bridge;
		this.token = token;
		this.section = section;
		this.fraction = fraction;
	}

	@Override
	public final void run() {
		ReaderWebView v=bridge.host;
		if(!v.destroyed&&v.book!=null&&v.pageToken.equals(token)&&section>=0&&section<v.book.sections.size()&&!Float.isInfinite(fraction)&&!Float.isNaN(fraction)&&fraction>=0&&fraction<=1){
			v.sectionIndex=section;v.sectionProgress=fraction;
			if(v.pageTurnAction!=null) v.pageTurnAction.run();
		}
	}
}
