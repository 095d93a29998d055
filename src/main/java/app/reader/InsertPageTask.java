/*
 * Two follow-ups from the page script, chosen by mode. Mode 0 sends section n's prepared HTML to
 * readerInsert, but only when n is within one section of sectionIndex, e.g. current 4 accepts 3, 4
 * or 5. Any other mode passes a direction of exactly 1 or -1 to turnListener. Both need a live
 * view, a session and an unchanged pageToken.
 */
package app.reader;

import app.messages.DialogMessages;

public final class InsertPageTask implements Runnable {
	public final int mode;
	public final ReaderBridge bridge;
	public final String token;
	public final int unit;

	public InsertPageTask(ReaderBridge bridge, String token, int unit, int mode) {
		this.mode = mode;
		this.bridge = bridge;
		this.token = token;
		this.unit = unit;
	}

	@Override
	public final void run() {
		switch(mode){
			case 0:{
				ReaderBridge b=bridge;
				int n=unit;
				ReaderWebView v=b.host;
				if(!v.destroyed&&v.book!=null&&v.pageToken.equals(token)&&n>=0&&n<v.book.sections.size()&&Math.abs(n-v.sectionIndex)<=1)
					v.evaluateJavascript("window.readerInsert("+DialogMessages.quote(v.pageToken)+","+n+","+DialogMessages.quote(DialogMessages.prepareHtml(v.book.sections.get(n).html,v.book.language,v.hyphenate))+")",null);
				break;
			}
			default:{
				ReaderBridge b=bridge;
				int s=unit;
				ReaderWebView v=b.host;
				if(!v.destroyed&&v.book!=null&&v.pageToken.equals(token)&&Math.abs(s)==1&&v.turnListener!=null) v.turnListener.accept(s);
			}
		}
	}
}
