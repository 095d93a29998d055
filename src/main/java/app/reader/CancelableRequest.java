/*
 * Cancellation flag and connection for one request, shared across threads through volatile fields.
 * Worker code calls throwIfCancelled to stop with InterruptedIOException once the flag is set or
 * its thread is interrupted.
 */
package app.reader;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

public final class CancelableRequest {
	public volatile boolean cancelled; public volatile HttpURLConnection connection;
	public final void throwIfCancelled() throws InterruptedIOException {
		if(cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Request cancelled.");
	}
}
