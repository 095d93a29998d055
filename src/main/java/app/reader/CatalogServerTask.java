/*
 * Runs deferred OPDS work for a saved catalog URL: mode 0 records it as the current server URL and loads the feed
 * opened from it, and any other mode shows the add dialog for it.
 */
package app.reader;

import java.io.IOException;

public final class CatalogServerTask implements Runnable
{

	public final String url;

	public final OpdsBrowser owner;

	public final int mode;

	public CatalogServerTask(OpdsBrowser owner, String url, int mode)
	{
		this.mode = mode;
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			default:

				this.owner.showAddDialog(this.url);

				break;
			case 0:
			{
				OpdsBrowser owner = this.owner;

				owner.serverUrl = url;
				try
				{
					// A failure to open or load is reported through showError, and serverUrl has
					// already been set by then.
					owner.loadFeed(app.net.UrlValidator.parse(url), false);
				}
				catch (IOException e)
				{
					owner.showError(e);
				}
			}
				break;
		}
	}
}
