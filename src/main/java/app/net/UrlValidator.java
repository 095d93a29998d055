/*
 * The OPDS browser's URL helper and its one fetcher. parse accepts only absolute http and https
 * addresses with a host; resolve applies a link to a base and checks the result the same way.
 * download follows redirects by hand (each hop checked with parse), sends the session's
 * credentials only where the session applies, stores the connection in the request so it can be
 * disconnected, honours cancellation while reading, enforces the byte limit and turns a non-2xx
 * answer into an HttpStatusException. It returns the URL the body finally came from.
 */
package app.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.function.LongConsumer;

import app.reader.CancelableRequest;
import app.reader.HttpStatusException;
import auth.AuthSession;

public final class UrlValidator {
	/** Book downloads: the same limit as the reader's own import. */
	public static final long FILE_LIMIT = 536870912L;
	static final int MAX_REDIRECTS = 5;

	public static URL parse(String address) throws IOException {
		try {
			URI uri = new URI(address.trim());
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			if (!(scheme.equals("http") || scheme.equals("https")) || uri.getHost() == null)
				throw new IOException("Not an http or https address: " + address);
			return uri.toURL();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Bad address: " + address, e);
		}
	}

	public static URL resolve(URL base, String href) throws IOException {
		try {
			return parse(base.toURI().resolve(href.trim()).toString());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Bad address: " + href, e);
		}
	}

	public URL download(URL url, AuthSession session, CancelableRequest request, OutputStream out, long limit,
			LongConsumer progress) throws IOException {
		for (int hop = 0; ; hop++) {
			request.throwIfCancelled();
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			request.connection = connection;
			try {
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(30000);
				if (session != null && session.appliesTo(url))
					connection.setRequestProperty("Authorization", session.header);
				int code = connection.getResponseCode();
				request.throwIfCancelled();
				String location = connection.getHeaderField("Location");
				if (code >= 300 && code < 400 && location != null) {
					if (hop >= MAX_REDIRECTS) throw new IOException("Too many redirects.");
					url = resolve(url, location);
					continue;
				}
				if (code < 200 || code > 299) {
					String challenge = connection.getHeaderField("WWW-Authenticate");
					// Only Basic can be answered by the sign-in form.
					boolean retry = code == HttpURLConnection.HTTP_UNAUTHORIZED && (challenge == null
							|| challenge.trim().toLowerCase(Locale.ROOT).startsWith("basic"));
					throw new HttpStatusException(url, code, retry);
				}
				if (connection.getContentLengthLong() > limit) throw new IOException("Response exceeds size limit.");
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[16384];
					long total = 0;
					for (int n; (n = in.read(buffer)) != -1; ) {
						request.throwIfCancelled();
						total += n;
						if (total > limit) throw new IOException("Response exceeds size limit.");
						out.write(buffer, 0, n);
						progress.accept(total);
					}
				}
				return url;
			} catch (IOException | RuntimeException e) {
				// A disconnect from another thread surfaces as a socket error, or inside the JDK's
				// header parsing as a RuntimeException: report the cancel.
				request.throwIfCancelled();
				throw e;
			} finally {
				connection.disconnect();
			}
		}
	}

	public void downloadTo(URL url, AuthSession session, CancelableRequest request, File file, LongConsumer progress)
			throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			download(url, session, request, out, FILE_LIMIT, progress);
		}
	}
}
