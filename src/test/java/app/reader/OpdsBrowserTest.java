/*
 * Drives the app's OPDS catalog browser end to end: a real MainActivity built by Robolectric, its
 * menu and dialogs, against a local HTTP server, plus an HTTPS server for sign-in. The handle
 * method serves every path the tests use and records each request with its Authorization header in
 * seen, so tests can check what was fetched and with which credentials. Network work runs off the
 * main thread, so the settle helper alternates idling the main looper with short sleeps until a
 * condition on the current dialog holds. Other helpers find views by text or content description,
 * open catalogs from the saved list, tap rows and press dialog buttons. stop closes the browser,
 * shuts both servers and restores the default TLS socket factory.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.net.UrlValidatorTest.reply;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.net.UrlValidatorTest;
import kz.sellevex.pdf.MainActivity;
import kz.sellevex.pdf.R;

/** The OPDS jobs through the app's own menu and dialogs, against a catalog server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OpdsBrowserTest {
	/**
	 * The OPDS catalog profile type, used on navigation, next-page and search links so the client
	 * treats them as feeds.
	 */
	private static final String ATOM = "application/atom+xml;profile=opds-catalog";
	private HttpServer server;
	private HttpsServer https;
	private String base;
	private MainActivity activity;
	/**
	 * Written from server threads and read from the test thread, hence the synchronized list;
	 * entries look like "/path header", with "null" when no Authorization header was sent.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The test thread changes this while the server thread reads it, so it is volatile; any value
	 * other than 200 makes /broken fail with that status.
	 */
	private volatile int brokenStatus = 500;
	/**
	 * Captured at construction so stop can undo the signInOnlyOverHttps override and later tests
	 * use the platform default again.
	 */
	private final javax.net.ssl.SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void start() throws IOException {
		// The server from UrlValidatorTest sends every request to handle; base is built from its
		// chosen port.
		server = UrlValidatorTest.serve(this::handle);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Closing the browser first lets it stop its own background work before the servers go
		// away.
		if (activity.opdsBrowser != null) activity.opdsBrowser.close();
		server.stop(0);
		if (https != null) https.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
	}

	/**
	 * Wraps links and entries in an Atom feed declaring the Atom, OPDS and threading namespaces
	 * that the entries rely on (for example thr:count).
	 */
	private static String feed(String title, String links, String entries) {
		return "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opds=\"http://opds-spec.org/2010/catalog\""
				+ " xmlns:thr=\"http://purl.org/syndication/thread/1.0\"><title>" + title + "</title>" + links + entries + "</feed>";
	}

	private static String entry(String title, String inner) {
		return "<entry><title>" + title + "</title>" + inner + "</entry>";
	}

	/**
	 * Routes by path only; the query string is echoed back by the search results so tests can read
	 * the exact request the client built.
	 */
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		seen.add(path + " " + ex.getRequestHeaders().getFirst("Authorization"));
		String type = "application/atom+xml";
		String body;
		switch (path) {
			case "/opds/root.xml":
				// The root path only redirects, checking that the client follows a relative
				// Location header to the real catalog.
				ex.getResponseHeaders().add("Location", "/opds/catalog.xml");
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			case "/opds/catalog.xml":
				// Science is a navigation entry with a count of 2 and content text; Tale has an
				// author, summary, thumbnail and one plain-text acquisition; Poems has two
				// acquisitions (text and PDF), which forces a format choice when downloading.
				body = feed("Test Library",
						"<link rel=\"next\" href=\"page2.xml\" type=\"" + ATOM + "\"/>"
								+ "<link rel=\"search\" href=\"search.xml\" type=\"application/opensearchdescription+xml\"/>",
						entry("Science", "<content>Physics and more</content>"
								+ "<link rel=\"subsection\" href=\"science.xml\" type=\"" + ATOM + "\" thr:count=\"2\"/>")
								+ entry("Tale", "<author><name>Anna Writer</name></author><summary>A short tale</summary>"
								+ "<link rel=\"http://opds-spec.org/image/thumbnail\" href=\"/covers/tale.png\" type=\"image/png\"/>"
								+ "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/tale.txt\" type=\"text/plain\"/>")
								+ entry("Poems", "<author><name>Poet</name></author>"
								+ "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/poems.txt\" type=\"text/plain\"/>"
								+ "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/poems.pdf\" type=\"application/pdf\"/>"));
				break;
			case "/opds/science.xml":
				body = feed("Science shelf", "", entry("Physics", "<author><name>Newton</name></author>"));
				break;
			case "/opds/page2.xml":
				body = feed("Page two", "", entry("Later book", "<summary>Found on page two</summary>"));
				break;
			case "/opds/search.xml":
				type = "application/opensearchdescription+xml";
				// The description offers an HTML template and an Atom one; the client must pick
				// the Atom template, resolve its relative path against search.xml (giving
				// /opds/find), and fill the optional count.
				body = "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\"><ShortName>s</ShortName>"
						+ "<Url type=\"text/html\" template=\"/html?q={searchTerms}\"/>"
						+ "<Url type=\"" + ATOM + "\" template=\"find?q={searchTerms}&amp;n={count?}\"/></OpenSearchDescription>";
				break;
			case "/opds/find":
			case "/json/find":
				// Both search endpoints return one entry titled with the raw query, which the
				// search test waits for.
				body = feed("Results", "", entry("Found: " + query, ""));
				break;
			case "/json/root.json":
				type = "application/opds+json";
				// An OPDS 2 JSON feed with a templated search link, one navigation link back into
				// the Atom server, and one publication with an author.
				body = "{\"metadata\":{\"title\":\"JSON Shelf\"},\"links\":["
						+ "{\"rel\":\"search\",\"href\":\"/json/find{?query}\",\"type\":\"application/opds+json\",\"templated\":true}],"
						+ "\"navigation\":[{\"href\":\"/opds/science.xml\",\"title\":\"Sciences\",\"type\":\"application/atom+xml\"}],"
						+ "\"publications\":[{\"metadata\":{\"title\":\"Anna Karenina\",\"author\":{\"name\":\"Leo Tolstoy\"}},"
						+ "\"links\":[{\"rel\":\"http://opds-spec.org/acquisition\",\"href\":\"/books/tale.txt\",\"type\":\"text/plain\"}]}]}";
				break;
			case "/bad-search.xml":
				// A search link whose template has a variable the client does not know; using it
				// must end in the error screen.
				body = feed("Odd search", "<link rel=\"search\" href=\"/find?{unknown}\" type=\"" + ATOM + "\"/>", "");
				break;
			case "/covers/tale.png": {
				// A 300x440 PNG is served so the cover test can tell the decoded image (scaled to
				// 150 wide) from the placeholder bitmap.
				Bitmap cover = Bitmap.createBitmap(300, 440, Bitmap.Config.ARGB_8888);
				cover.eraseColor(0xff336699);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				cover.compress(Bitmap.CompressFormat.PNG, 100, png);
				reply(ex, 200, "image/png", png.toByteArray());
				return;
			}
			case "/books/tale.txt":
			case "/books/poems.txt":
				type = "text/plain";
				body = "Once upon a time there was a tale.\n";
				break;
			case "/slow":
				try {
					// Five seconds keeps the request open long enough for the cancel test to see
					// the progress dialog and cancel it.
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {
				}
				body = feed("Slow", "", "");
				break;
			case "/broken":
				// Returns brokenStatus until the test sets it to 200, letting one test see an
				// error and then a successful retry on the same URL.
				if (brokenStatus != 200) {
					reply(ex, brokenStatus, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
					return;
				}
				body = feed("Back again", "", entry("Mended", ""));
				break;
			case "/secret":
				// Only one fixed Basic header is accepted; anything else gets a 401 with a Basic
				// challenge, which the client must answer with a sign-in form only over HTTPS.
				if (!("Basic " + "cmVhZGVyOnB3").equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"books\"");
					reply(ex, 401, "text/plain", "sign in".getBytes(StandardCharsets.UTF_8));
					return;
				}
				body = feed("Members only", "", entry("Private book", ""));
				break;
			default:
				reply(ex, 404, "text/plain", "missing".getBytes(StandardCharsets.UTF_8));
				return;
		}
		reply(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- driving the UI

	private void settle(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of idle plus a 20 ms sleep, about 20 seconds of waiting, before
		// failing with the visible screen text for diagnosis.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + "; screen: " + texts(current()));
	}

	/**
	 * The browser keeps one current dialog, so every helper reads the screen through it; null when
	 * the browser is not open yet.
	 */
	private Dialog current() {
		return activity.opdsBrowser == null ? null : activity.opdsBrowser.dialog;
	}

	/** The app's menu, item "Онлайн-каталоги (OPDS)". */
	private void openBrowser() {
		activity.showMenu();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(13);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addCatalog(String url) {
		// The saved set is copied before adding, because Android forbids modifying the set
		// returned by getStringSet; commit writes synchronously so the browser sees it when
		// opened.
		SharedPreferences prefs = activity.getSharedPreferences("reader", 0);
		HashSet<String> urls = new HashSet<>(prefs.getStringSet("opds-catalogs", new HashSet<>()));
		urls.add(url);
		prefs.edit().putStringSet("opds-catalogs", urls).commit();
	}

	/** Opens a catalog from the server list and waits for its feed. */
	private void openCatalog(String url, String title) throws InterruptedException {
		addCatalog(url);
		openBrowser();
		tapRow(url);
		waitForList(title);
	}

	private void waitForList(String title) throws InterruptedException {
		// Waits for a feed list specifically, not just matching text, so an error or progress
		// dialog that happens to contain the title does not count.
		settle(title, () -> current() instanceof OpdsListDialog && current().isShowing() && texts(current()).contains(title));
	}

	private static String texts(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		if (dialog != null) collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views are skipped; list rows are built through the adapter so rows never laid out
		// are still read, and each text ends with a newline, which the assertions use to pair
		// title and subtitle.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static <T extends View> T find(View root, Class<T> type, String description) {
		// Buttons match on their text, other views on their content description; a missing
		// description becomes the string "null" and so never matches a real label.
		if (type.isInstance(root) && (description == null || description.contentEquals(
				root instanceof Button ? ((Button) root).getText() : String.valueOf(root.getContentDescription())))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, description);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The index of the row whose entry has this title or summary in list. */
	private int rowIndex(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MenuEntry entry = (MenuEntry) list.getAdapter().getItem(i);
			// Matching the summary as well lets tests find server rows by URL, since the URL shows
			// as a row's subtitle.
			if (entry.title.equals(title) || entry.summary.equals(title)) return i;
		}
		throw new AssertionError("no row " + title + " in " + texts(current()));
	}

	private View row(String title) {
		ListView list = find(current().getWindow().getDecorView(), ListView.class, null);
		return list.getAdapter().getView(rowIndex(list, title), null, list);
	}

	private void tapRow(String title) {
		ListView list = find(current().getWindow().getDecorView(), ListView.class, null);
		int i = rowIndex(list, title);
		// Clicks the row as the list would, passing the row index as both position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(String description) {
		View button = find(current().getWindow().getDecorView(), View.class, description);
		assertNotNull(description + " in " + texts(current()), button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int which) {
		((AlertDialog) current()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects every EditText of the current dialog in view order, so index 0 is the first field
	 * (address or login) and index 1 the second.
	 */
	private EditText field(int index) {
		List<EditText> fields = new ArrayList<>();
		fields(current().getWindow().getDecorView(), fields);
		return fields.get(index);
	}

	private static void fields(View view, List<EditText> out) {
		if (view instanceof EditText) out.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
	}

	private String s(int id) {
		return activity.getString(id);
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void catalogListAddEditDelete() throws Exception {
		openBrowser();
		assertTrue(texts(current()).contains(s(R.string.opds_no_entries)));
		press(s(R.string.opds_add));
		// An unparsable address must keep the dialog open and mark the field with an error.
		field(0).setText("not an address");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.opds_bad_address), String.valueOf(field(0).getError()));

		String url = base + "/opds/catalog.xml";
		field(0).setText(url);
		// The name is entered with a double space and expected back with one, so names are
		// whitespace-normalized.
		field(1).setText("My  books");
		click(DialogInterface.BUTTON_POSITIVE);
		// Saving a valid catalog opens its feed right away; going back then shows the saved name
		// over the URL.
		waitForList("Test Library");
		press(s(R.string.opds_back));
		settle("server list", () -> texts(current()).contains("My books\n" + url));

		press(s(R.string.opds_add));
		// A leading space must still be recognized as the same URL and rejected as a duplicate.
		field(0).setText(" " + url);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.opds_duplicate), String.valueOf(field(0).getError()));
		current().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		find(row(url), ImageButton.class, s(R.string.opds_edit)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, field(0).getText().toString());
		field(1).setText("Renamed");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(current()).contains("Renamed\n" + url));

		find(row(url), ImageButton.class, s(R.string.opds_edit)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button leads to a confirmation that shows the name, a blank line and the
		// URL; the positive button there deletes the catalog.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(texts(current()).contains("Renamed\n\n" + url));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(current()).contains(s(R.string.opds_no_entries)));
		SharedPreferences prefs = activity.getSharedPreferences("reader", 0);
		// Deletion must empty the saved URL set and also remove the catalog's separate name key.
		assertTrue(prefs.getStringSet("opds-catalogs", null).isEmpty());
		assertFalse(prefs.contains("opds-name:" + url));
	}

	@Test
	public void openAtomAndJsonCatalogs() throws Exception {
		String url = base + "/opds/root.xml";
		openCatalog(url, "Test Library");
		String screen = texts(current());
		// subtitle: authors, else the count of a navigation link, else the summary
		assertTrue(screen, screen.contains("Science\n" + activity.getString(R.string.opds_books_count, 2L)));
		assertTrue(screen, screen.contains("Tale\nAnna Writer"));
		// Both the redirect and the target were fetched, and neither carried credentials.
		assertTrue(seen.contains("/opds/root.xml null") && seen.contains("/opds/catalog.xml null"));
		settle("cover", () -> {
			// the placeholder icon is a bitmap too: wait for the decoded 300x440 cover, halved
			ImageView icon = find(row("Tale"), ImageView.class, null);
			return icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 150;
		});
		// the feed title names the catalog
		press(s(R.string.opds_back));
		// No name was given for this catalog, so after visiting it the server list labels it with
		// the feed title.
		settle("server list", () -> texts(current()).contains("Test Library\n" + url));

		openCatalog(base + "/json/root.json", "JSON Shelf");
		// For JSON publications, the author becomes the row subtitle just as in Atom.
		assertTrue(texts(current()).contains("Anna Karenina\nLeo Tolstoy"));
		assertTrue(texts(current()).contains("Sciences"));
	}

	@Test
	public void navigationNextPageAndBack() throws Exception {
		openCatalog(base + "/opds/catalog.xml", "Test Library");
		tapRow("Science");
		waitForList("Science shelf");
		assertTrue(texts(current()).contains("Physics\nNewton"));
		press(s(R.string.opds_back));
		waitForList("Test Library");
		press(s(R.string.opds_next));
		waitForList("Page two");
		assertTrue(texts(current()).contains("Later book\nFound on page two"));
		// Cancelling the dialog acts like Back, returning from the next page to the first catalog
		// page.
		current().cancel();
		waitForList("Test Library");
		press(s(R.string.opds_back));
		settle("server list", () -> texts(current()).contains(s(R.string.opds_title)));
	}

	@Test
	public void searchThroughOpenSearchAndTemplates() throws Exception {
		openCatalog(base + "/opds/catalog.xml", "Test Library");
		press(s(R.string.opds_search));
		field(0).setText("war & peace");
		click(DialogInterface.BUTTON_POSITIVE);
		// The query comes back decoded by the server, so this checks both the filled searchTerms
		// and the default count of 30.
		waitForList("Found: q=war & peace&n=30");

		openCatalog(base + "/json/root.json", "JSON Shelf");
		press(s(R.string.opds_search));
		field(0).setText("мир");
		click(DialogInterface.BUTTON_POSITIVE);
		// The templated {?query} form expands to a query parameter, and Cyrillic text survives the
		// round trip.
		waitForList("Found: query=мир");

		openCatalog(base + "/bad-search.xml", "Odd search");
		press(s(R.string.opds_search));
		field(0).setText("x");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(current()), texts(current()).contains(s(R.string.opds_error)));
	}

	@Test
	public void signInOnlyOverHttps() throws Exception {
		openCatalog(base + "/opds/catalog.xml", "Test Library");
		// Over plain HTTP, a 401 must lead to a notice about HTTPS, and the request must carry no
		// credentials.
		activity.opdsBrowser.loadFeed(new java.net.URL(base + "/secret"), true);
		settle("https notice", () -> texts(current()).contains(s(R.string.opds_auth_https)));
		assertTrue(seen.contains("/secret null"));

		File dir = activity.getCacheDir();
		File keys = new File(dir, "tls.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret123")
				.redirectErrorStream(true).start();
		// The output is drained before waitFor so keytool cannot block on a full pipe; exit code 0
		// confirms the store was written.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "secret123".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret123".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as key store for the server and trust store for the client, which
		// makes the self-signed certificate trusted.
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.start();
		// The app's HttpsURLConnection picks up this default factory; stop restores the original.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		String secure = "https://127.0.0.1:" + https.getAddress().getPort() + "/secret";
		addCatalog(secure);
		activity.opdsBrowser.showServers();
		tapRow(secure);
		settle("sign-in form", () -> texts(current()).contains(s(R.string.opds_signin)));
		field(0).setText("reader");
		field(1).setText("pw");
		// The server accepts the request only if these two fields produce its single accepted
		// Basic header, which seen then records.
		click(DialogInterface.BUTTON_POSITIVE);
		waitForList("Members only");
		assertTrue(seen.contains("/secret Basic cmVhZGVyOnB3"));
	}

	@Test
	public void downloadBookAndOpenIt() throws Exception {
		openCatalog(base + "/opds/catalog.xml", "Test Library");
		find(row("Poems"), ImageButton.class, s(R.string.opds_download)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog choice = (AlertDialog) current();
		// Poems has two acquisition links, so downloading asks which format; the second item names
		// the PDF.
		assertEquals(2, choice.getListView().getAdapter().getCount());
		assertEquals(s(R.string.opds_download) + " PDF", choice.getListView().getAdapter().getItem(1));
		current().cancel();

		activity.opdsBrowser.showFeed();
		// Tale has a single acquisition, so it downloads without a choice and opens in the reader.
		find(row("Tale"), ImageButton.class, s(R.string.opds_download)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settle("the book open", () -> activity.currentFile != null && !activity.loading);
		// The downloaded file is named by 64 lowercase hex characters plus the original extension,
		// and the browser dialog is closed once the book is open.
		assertTrue(activity.currentFile.getName().matches("[0-9a-f]{64}\\.txt"));
		assertTrue(seen.contains("/books/tale.txt null"));
		assertFalse(current().isShowing());
	}

	@Test
	public void cancelSlowLoadAndServerError() throws Exception {
		String slow = base + "/slow";
		addCatalog(slow);
		openBrowser();
		tapRow(slow);
		// The slow server keeps the request running, so a progress dialog is on screen.
		assertTrue(current() instanceof android.app.ProgressDialog);
		CancelableRequest request = activity.opdsBrowser.loadTask;
		current().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling must mark the request cancelled and clear loadTask, leaving the server list
		// on screen.
		assertTrue(request.cancelled);
		assertNull(activity.opdsBrowser.loadTask);
		assertTrue(texts(current()).contains(s(R.string.opds_title)));

		String broken = base + "/broken";
		addCatalog(broken);
		activity.opdsBrowser.showServers();
		tapRow(broken);
		// The error screen shows the HTTP status; after it is dismissed and the server recovers,
		// tapping the same row loads the feed.
		settle("error", () -> texts(current()).contains(s(R.string.opds_error) + "\nHTTP 500"));
		click(DialogInterface.BUTTON_POSITIVE);
		brokenStatus = 200;
		tapRow(broken);
		waitForList("Back again");
	}
}
