/*
 * IOException that carries the failing URL, the HTTP status code and whether a retry may help. Its
 * message is built from "HTTP " and the code.
 */
package app.reader;

import java.io.IOException;
import java.net.URL;

/** An HTTP status failure. */
public final class HttpStatusException extends IOException {
	public final URL url; public final int code; public final boolean retryable;
	public HttpStatusException(URL url, int code, boolean retryable) { super("HTTP " + code); this.url = url; this.code = code; this.retryable = retryable; }
}
