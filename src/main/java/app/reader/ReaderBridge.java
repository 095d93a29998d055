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
	public void chapter(String readerState, int chapterIndex)
	{
		// chapter and turn share ChapterTask and are told apart by the last argument, 0 or 1.
		InsertPageTask task = new InsertPageTask(this, readerState, chapterIndex, 0);
		host.post(task);
	}

	@JavascriptInterface
	public void measure(String scene, int changed, int bookInfo)
	{
		JsCallTask task = new JsCallTask(this, scene, changed, bookInfo, 0);
		host.post(task);
	}

	@JavascriptInterface
	public void pagination(String scene, int chapterIndex, int bookInfo)
	{
		// same task as measure, with the two numbers passed in reverse order
		JsCallTask task = new JsCallTask(this, scene, bookInfo, chapterIndex, 1);
		host.post(task);
	}

	@JavascriptInterface
	public void position(String state, int name, float value)
	{
		PositionUpdateTask task = new PositionUpdateTask(this, state, name, value);
		host.post(task);
	}

	@JavascriptInterface
	public void seek(String state, int name, float value, int anchor)
	{
		// seek carries an anchor beyond position's arguments, so it builds its own task type.
		SeekTask task = new SeekTask(this, state, name, value, anchor);
		host.post(task);
	}

	@JavascriptInterface
	public void turn(String readerState, int direction)
	{
		InsertPageTask task = new InsertPageTask(this, readerState, direction, 1);
		host.post(task);
	}
}
