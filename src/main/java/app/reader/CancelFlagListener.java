/*
 * Sets a shared cancellation flag when a dialog is cancelled, so any code holding the same
 * AtomicBoolean sees it.
 */
package app.reader;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelFlagListener implements DialogInterface.OnCancelListener
{

	public final int mode;

	public final AtomicBoolean cancelled;

	public CancelFlagListener(AtomicBoolean cancelled, int mode)
	{
		this.mode = mode;
		this.cancelled = cancelled;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Both branches set the flag to true, so mode does not change the result.
		switch (mode)
		{
			case 0:
				cancelled.set(true);

				break;
			default:
				cancelled.set(true);
				break;
		}
	}
}
