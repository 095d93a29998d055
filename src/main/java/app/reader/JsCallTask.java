/*
 * Runs one of two follow-ups on the reader view, chosen by kind. Kind 0 sends a section's prepared
 * HTML to readerMeasure, and any other kind stores a reported page index and count. Both act only
 * while the view is live, has a session and has scrollEnabled set. Its pageToken must also
 * still equal the stored token, so results queued for a different value are dropped.
 */
package app.reader;

import app.messages.DialogMessages;

public final class JsCallTask implements Runnable {
	public final ReaderBridge bridge;
	public final String token;
	public final int unit;
	public final int range;
	public final int kind;

	public JsCallTask(ReaderBridge bridge, String token, int unit, int range, int kind) {
		this.kind = kind;
		this.bridge = bridge;
		this.token = token;
		this.unit = unit;
		this.range = range;
	}

	@Override
	public final void run() {
		switch(kind){
			case 0:{
				ReaderBridge b=bridge;
				int n=unit;
				// For kind 0, unit is a section index and range an em size in pixels; otherwise
				// they are a page count and a page number.
				int emPx=range;
				ReaderWebView v=b.host;
				if(!v.destroyed&&v.book!=null&&v.scrollEnabled&&v.pageToken.equals(token)&&n>=0&&n<v.book.sections.size())
					v.evaluateJavascript("window.readerMeasure("+DialogMessages.quote(v.pageToken)+","+n+","+emPx+","+DialogMessages.quote(DialogMessages.prepareHtml(v.book.sections.get(n).html,v.book.language,v.hyphenate))+")",null);
				break;
			}
			default:{
				ReaderBridge b=bridge;
				int count=unit;
				int page=range;
				ReaderWebView v=b.host;
				// The page may equal the count, e.g. count 5 accepts pages 0 to 5.
				if(!v.destroyed&&v.book!=null&&v.scrollEnabled&&v.pageToken.equals(token)&&count>=0&&page>=0&&page<=count){
					boolean changed=v.pageIndex!=page||v.pageCount!=count;
					v.pageIndex=page;
					v.pageCount=count;
					// pageTurnAction runs only when the index or count actually changed.
					if(changed&&v.pageTurnAction!=null) v.pageTurnAction.run();
				}
			}
		}
	}
}
