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
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.CancelableRequest;
import app.reader.HttpStatusException;
import app.reader.NoOpLongConsumer;
import auth.AuthSession;

/** The fetcher against a server on 127.0.0.1: redirects, limits, HTTP errors, cancel, credentials. */
@RunWith(RobolectricTestRunner.class)
public class UrlValidatorTest {
	private HttpServer server;
	private String base;
	private final List<String> authHeaders = new ArrayList<>();
	private final CountDownLatch streaming = new CountDownLatch(1);

	/** A server on 127.0.0.1 that runs handler on a thread of its own per exchange (OpdsBrowserTest's too). */
	public static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	@Before
	public void start() throws IOException {
		server = serve(this::handle);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		authHeaders.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		switch (path) {
			case "/moved": redirect(ex, "/hop"); break;
			case "/hop": redirect(ex, base + "/feed.xml"); break;
			case "/loop": redirect(ex, "/loop"); break;
			case "/bad": redirect(ex, "ftp://127.0.0.1/x"); break;
			case "/secret":
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"books\"");
				reply(ex, 401, "no"); break;
			case "/token":
				ex.getResponseHeaders().add("WWW-Authenticate", "Bearer");
				reply(ex, 401, "no"); break;
			case "/big": {
				// chunked: no Content-Length, so only the reading loop can see the size
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(new byte[3000]);
				}
				break;
			}
			case "/slow": {
				ex.sendResponseHeaders(200, 0);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(new byte[100]);
					out.flush();
					streaming.countDown();
					for (int i = 0; i < 100; i++) {
						Thread.sleep(50);
						out.write(1);
						out.flush();
					}
				} catch (InterruptedException | IOException ignored) {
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
		return new UrlValidator().download(UrlValidator.parse(base + path), session, request, out, limit,
				new NoOpLongConsumer());
	}

	@Test
	public void redirectsAreFollowedByHandAndEachHopChecked() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CancelableRequest request = new CancelableRequest();
		URL from = fetch("/moved", null, request, out, 1000);
		assertEquals(base + "/feed.xml", from.toString());
		assertEquals("<feed/>", out.toString("UTF-8"));
		assertTrue(request.connection != null);
		try {
			fetch("/loop", null, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
			fail("endless redirect");
		} catch (HttpStatusException e) {
			fail("not a status error");
		} catch (IOException expected) {
		}
		try {
			fetch("/bad", null, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
			fail("redirect to ftp");
		} catch (IOException expected) {
		}
	}

	@Test
	public void bodyOverTheLimitIsRefused() throws IOException {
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
	public void non2xxBecomesHttpStatusExceptionWithRetryFlag() throws IOException {
		HttpStatusException e = status("/nothing");
		assertEquals(404, e.code);
		assertFalse(e.retryable);
		assertEquals("HTTP 404", e.getMessage());
		e = status("/secret");
		assertEquals(401, e.code);
		assertTrue(e.retryable);
		assertEquals(base + "/secret", e.url.toString());
		assertFalse("only Basic can be answered", status("/token").retryable);
	}

	private HttpStatusException status(String path) throws IOException {
		try {
			fetch(path, null, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
		} catch (HttpStatusException e) {
			return e;
		}
		throw new AssertionError("no HTTP error for " + path);
	}

	@Test
	public void cancelStopsTheTransfer() throws Exception {
		CancelableRequest before = new CancelableRequest();
		before.cancelled = true;
		try {
			fetch("/feed.xml", null, before, new ByteArrayOutputStream(), 1000);
			fail("cancelled before start");
		} catch (InterruptedIOException expected) {
		}
		assertTrue(authHeaders.isEmpty());

		CancelableRequest request = new CancelableRequest();
		Thread canceller = new Thread(() -> {
			try {
				streaming.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			// what OpdsBrowser.cancelPending and DownloadCancelListener do
			request.cancelled = true;
			request.connection.disconnect();
		});
		canceller.start();
		long started = System.nanoTime();
		try {
			fetch("/slow", null, request, new ByteArrayOutputStream(), 1000);
			fail("cancelled while reading");
		} catch (InterruptedIOException expected) {
		}
		assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(4));
		canceller.join();
	}

	@Test
	public void credentialsOnlyOverHttpsAndOnlyToTheirOrigin() throws IOException {
		try {
			new AuthSession(new URL(base + "/secret"), "reader", "pw");
			fail("Basic over http");
		} catch (IOException expected) {
		}
		String https = "https://127.0.0.1:" + server.getAddress().getPort();
		AuthSession session = new AuthSession(new URL(https + "/secret"), "reader", "pw");
		assertEquals("Basic cmVhZGVyOnB3", session.header);
		assertTrue(session.appliesTo(new URL(https + "/other/path")));
		assertFalse(session.appliesTo(new URL(base + "/secret")));
		assertFalse(session.appliesTo(new URL("https://127.0.0.2:" + server.getAddress().getPort() + "/secret")));
		assertFalse(session.appliesTo(new URL("https://127.0.0.1/secret")));
		// the same host and port over plain http gets no header
		fetch("/feed.xml", session, new CancelableRequest(), new ByteArrayOutputStream(), 1000);
		assertEquals("null", authHeaders.get(authHeaders.size() - 1));
	}

	@Test
	public void parseAcceptsOnlyHttpAddressesWithAHost() throws IOException {
		assertEquals("https://example.org/opds?q=1", UrlValidator.parse("  https://example.org/opds?q=1 ").toString());
		for (String bad : new String[] {"ftp://example.org/", "file:///etc/passwd", "https:///x", "/relative",
				"http://example.org/{searchTerms}", "javascript:alert(1)"}) {
			try {
				UrlValidator.parse(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
		URL feed = UrlValidator.parse("http://example.org/opds/root.xml");
		assertEquals("http://example.org/opds/new.xml", UrlValidator.resolve(feed, "new.xml").toString());
		assertEquals("https://cdn.example.org/c.jpg", UrlValidator.resolve(feed, "https://cdn.example.org/c.jpg").toString());
		try {
			UrlValidator.resolve(feed, "mailto:me@example.org");
			fail("mailto link");
		} catch (IOException expected) {
		}
	}
}
