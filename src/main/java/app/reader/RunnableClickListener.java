/*
 * Adapts a Runnable to a click listener, and both mode branches simply run the action.
 */
package app.reader;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener
{

	public final Runnable action;

	public final int mode;

	public RunnableClickListener(Runnable action, int mode)
	{
		this.mode = mode;
		this.action = action;
	}

	@Override
	public final void onClick(View v)
	{
		switch (mode)
		{
			case 0:
				action.run();

				break;
			default:
				action.run();
				break;
		}
	}
}
