/*
 * Exposes reader callbacks to page JavaScript. JavascriptInterface methods are called off the main
 * thread, so each one wraps its arguments in a task and hands it to host.post.
 */
package app.reader;

import android.webkit.JavascriptInterface;

public final class ReaderBridge
{

	public final ReaderWebView host;

	public ReaderBridge(ReaderWebView host)
	{
		this.host = host;
	}

	@JavascriptInterface
	public void chapter(String token, int chapterIndex)
	{
		// chapter and turn share InsertPageTask and are told apart by the last argument, 0 or 1.
		InsertPageTask task = new InsertPageTask(this, token, chapterIndex, 0);
		host.post(task);
	}

	@JavascriptInterface
	public void measure(String token, int section, int emPx)
	{
		JsCallTask task = new JsCallTask(this, token, section, emPx, 0);
		host.post(task);
	}

	@JavascriptInterface
	public void pagination(String token, int page, int pageCount)
	{
		// same task as measure, with the two numbers passed in reverse order
		JsCallTask task = new JsCallTask(this, token, pageCount, page, 1);
		host.post(task);
	}

	@JavascriptInterface
	public void position(String token, int section, float fraction)
	{
		PositionUpdateTask task = new PositionUpdateTask(this, token, section, fraction);
		host.post(task);
	}

	@JavascriptInterface
	public void seek(String token, int section, float progress, int sequence)
	{
		// seek carries a sequence number beyond position's arguments, so it builds its own task type.
		SeekTask task = new SeekTask(this, token, section, progress, sequence);
		host.post(task);
	}

	@JavascriptInterface
	public void turn(String token, int direction)
	{
		InsertPageTask task = new InsertPageTask(this, token, direction, 1);
		host.post(task);
	}
}
