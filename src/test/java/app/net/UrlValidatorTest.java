/*
 * Runs UrlValidator.download against a local HttpServer. The server answers a self-redirect, a
 * redirect to an ftp address, a 3000-byte chunked body and a small feed, and it records the
 * Authorization header of every request. A new server on a free port is started before each test
 * and stopped after it. The tests cover redirects refused at each hop, the byte limit enforced
 * while reading, which URLs an AuthSession applies to, and the addresses that parse and resolve
 * reject.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.CancelableRequest;
import app.reader.HttpStatusException;
import app.reader.NoOpLongConsumer;
import auth.AuthSession;

/** The fetcher against a server on 127.0.0.1: refused redirects and addresses, the size limit, credentials' origin. */
@RunWith(RobolectricTestRunner.class)
public class UrlValidatorTest {
	private HttpServer server;
	private String base;
	/**
	 * Holds one entry per request in arrival order. An absent header is stored as the string
	 * "null".
	 */
	private final List<String> authHeaders = new ArrayList<>();

	/** A server on 127.0.0.1 that runs handler on a thread of its own per exchange (OpdsBrowserTest's too). */
	public static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which start reads back to build base. A backlog
		// of 0 asks for the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		// With a cached pool, each exchange runs on a thread of its own.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// A length of -1 means no body is sent, as for the empty redirect replies. Otherwise a
		// fixed Content-Length is sent.
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	@Before
	public void start() throws IOException {
		server = serve(this::handle);
		// Every fetched path and every expected URL in the tests is built on this address.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// getFirst gives null when the header is missing, and String.valueOf turns that into
		// "null". The credentials test compares against that string.
		authHeaders.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		switch (path) {
			// The location points back at the same path, so a client that keeps following
			// redirects never reaches a body.
			case "/loop": redirect(ex, "/loop"); break;
			case "/bad": redirect(ex, "ftp://127.0.0.1/x"); break;
			case "/big": {
				// chunked: no Content-Length, so only the reading loop can see the size
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					// 3000 zero bytes, exactly the limit the first fetch in
					// bodyOverTheLimitIsRefused allows.
					out.write(new byte[3000]);
				}
				break;
			}
			case "/feed.xml": reply(ex, 200, "<feed/>"); break;
			default: reply(ex, 404, "missing");
		}
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		reply(ex, 302, "");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		reply(ex, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	private URL fetch(String path, AuthSession session, CancelableRequest request, ByteArrayOutputStream out, long limit)
			throws IOException {
		// Goes through parse first, so test addresses meet the same checks as user input.
		// NoOpLongConsumer discards progress reports.
		return new UrlValidator().download(UrlValidator.parse(base + path), session, request, out, limit,
				new NoOpLongConsumer());
	}

	@Test
	public void redirectsAreCheckedAtEachHop() throws IOException {
		// The loop must end in an IOException that is not an HttpStatusException. Because the
		// status exception is caught first, a status error fails the test instead of passing.
		try {
			fetch("/loop", null, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
			fail("endless redirect");
		} catch (HttpStatusException e) {
			fail("not a status error");
		} catch (IOException expected) {
		}
		try {
			// The redirect itself is answered normally; only its ftp target must make the download
			// fail.
			fetch("/bad", null, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
			fail("redirect to ftp");
		} catch (IOException expected) {
		}
	}

	@Test
	public void bodyOverTheLimitIsRefused() throws IOException {
		// Worked limit: the body is 3000 bytes. A limit of 3000 succeeds and returns the requested
		// URL. A limit of 2999 throws, and out must hold no more than 2999 bytes, so reading stops
		// before it passes the limit.
		assertEquals(base + "/big", fetch("/big", null, new CancelableRequest(), new ByteArrayOutputStream(), 3000).toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			fetch("/big", null, new CancelableRequest(), out, 2999);
			fail("over the limit");
		} catch (IOException expected) {
			assertTrue(out.size() <= 2999);
		}
	}

	@Test
	public void credentialsGoOnlyToTheirOrigin() throws IOException {
		// No server listens for https here; this origin is used only in appliesTo checks and as
		// the session's own origin.
		String https = "https://127.0.0.1:" + server.getAddress().getPort();
		AuthSession session = new AuthSession(new URL(https + "/secret"), "reader", "pw");
		// A different path on the same scheme, host and port applies. Plain http, another host, or
		// an https URL without the explicit port does not.
		assertTrue(session.appliesTo(new URL(https + "/other/path")));
		assertFalse(session.appliesTo(new URL(base + "/secret")));
		assertFalse(session.appliesTo(new URL("https://127.0.0.2:" + server.getAddress().getPort() + "/secret")));
		assertFalse(session.appliesTo(new URL("https://127.0.0.1/secret")));
		// the same host and port over plain http gets no header
		fetch("/feed.xml", session, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
		// The last recorded header belongs to the feed request, and it must be absent.
		assertEquals("null", authHeaders.get(authHeaders.size() - 1));
	}

	@Test
	public void parseAcceptsOnlyHttpAddressesWithAHost() throws IOException {
		// Whitespace around the address is trimmed before it is checked.
		assertEquals("https://example.org/opds?q=1", UrlValidator.parse("  https://example.org/opds?q=1 ").toString());
		// Rejected: schemes other than http(s), an empty host, a relative path, an address still
		// holding template braces, and javascript.
		for (String bad : new String[] {"ftp://example.org/", "file:///etc/passwd", "https:///x", "/relative",
				"http://example.org/{searchTerms}", "javascript:alert(1)"}) {
			try {
				UrlValidator.parse(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
		try {
			// A resolved reference is checked too, so a mailto link fails even against a valid
			// base.
			UrlValidator.resolve(UrlValidator.parse("http://example.org/opds/root.xml"), "mailto:me@example.org");
			fail("mailto link");
		} catch (IOException expected) {
		}
	}
}
