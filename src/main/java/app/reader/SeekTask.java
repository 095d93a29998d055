/*
 * Asks the page script to jump to fraction p of section n, sending that section and its direct
 * neighbours as prepared HTML. It runs only while the view is live, has a session and has
 * scrollEnabled set. pageToken must equal the stored token, n must be a valid index and p a
 * finite value from 0 to 1.
 */
package app.reader;

import app.messages.DialogMessages;

public final class SeekTask implements Runnable {
	public final ReaderBridge bridge;
	public final String token;
	public final int unit;
	public final float range;
	public final int sequence;

	public SeekTask(ReaderBridge bridge, String token, int unit, float range, int sequence) {
		this.bridge = bridge;
		this.token = token;
		this.unit = unit;
		this.range = range;
		this.sequence = sequence;
	}

	@Override
	public final void run() {
		int n=unit;
		float p=range;
		ReaderWebView v=bridge.host;
		if(!v.destroyed&&v.book!=null&&v.scrollEnabled&&v.pageToken.equals(token)&&n>=0&&n<v.book.sections.size()&&!Float.isInfinite(p)&&!Float.isNaN(p)&&p>=0&&p<=1){
			StringBuilder sections=new StringBuilder("[");
			// The window is clipped to the section list, e.g. n 0 of 5 sends 0 and 1, while n 2
			// sends 1, 2 and 3.
			for(int k=Math.max(0,n-1);k<=Math.min(v.book.sections.size()-1,n+1);k++){
				// A comma goes before every entry but the first, building a script array such as
				// [{index:1,html:…},{index:2,html:…}].
				if(sections.length()>1) sections.append(',');
				sections.append("{index:").append(k).append(",html:").append(DialogMessages.quote(DialogMessages.prepareHtml(v.book.sections.get(k).html, v.book.language, v.hyphenate))).append('}');
			}
			sections.append(']');
			// sequence is passed to readerSeek unchanged.
			v.evaluateJavascript("window.readerSeek("+DialogMessages.quote(v.pageToken)+","+n+","+p+","+sequence+","+sections+")",null);
		}
	}
}
