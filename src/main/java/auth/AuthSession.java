/*
 * Basic credentials for one OPDS catalog, bound to the origin (scheme, host and port) of the
 * address that asked for them. Only HTTPS origins are accepted, so the password never travels in
 * clear text, and the fetcher sends the header only to that same origin.
 */
package auth;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

public final class AuthSession {
	public final String origin;
	public final String header;

	public AuthSession(URL url, String user, String password) throws IOException {
		if (!"https".equalsIgnoreCase(url.getProtocol()) || user.isEmpty() || user.contains(":"))
			throw new IOException("Credentials need HTTPS and a user name without ':'.");
		origin = originOf(url);
		header = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** True when the header may be sent to url: HTTPS and the same origin. */
	public boolean appliesTo(URL url) {
		return "https".equalsIgnoreCase(url.getProtocol()) && origin.equals(originOf(url));
	}

	static String originOf(URL url) {
		int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		return url.getProtocol().toLowerCase(Locale.ROOT) + "://" + url.getHost().toLowerCase(Locale.ROOT) + ":" + port;
	}
}
