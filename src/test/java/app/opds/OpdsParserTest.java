/*
 * Parses one fixed Atom catalog and one OPDS 2 JSON feed with OpdsParser, then checks feed titles,
 * link resolution, entries, covers, acquisition flags and item counts. It also checks that a DTD
 * and JSON that is not a feed are both rejected with IOException. Which field holds what is fixed
 * by the assertions themselves: for an entry, summary holds the joined authors and id holds the
 * plain description; for the JSON feed, value holds the title and result the entries.
 */
package app.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.DocumentReader;
import app.reader.FeedLink;
import app.reader.OpdsFeed;

/** OPDS parsing: Atom XML and OPDS 2 JSON feeds, entries, links and covers. */
@RunWith(RobolectricTestRunner.class)
public class OpdsParserTest {
	/**
	 * xml:base "/catalog/" makes relative hrefs resolve under /catalog/ on the feed's host, while
	 * absolute paths such as /covers/ ignore it. The two acquisition links share rel and type, but
	 * the second has an indirectAcquisition child. The second entry is a navigation entry with a
	 * thr:count.
	 */
	private static final String ATOM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opds=\"http://opds-spec.org/2010/catalog\""
			+ " xmlns:thr=\"http://purl.org/syndication/thread/1.0\" xml:base=\"/catalog/\">"
			+ "<title>Test &amp; Library</title>"
			+ "<link rel=\"next\" href=\"page2.xml\" type=\"application/atom+xml;profile=opds-catalog\"/>"
			+ "<link rel=\"search\" href=\"search.xml\" type=\"application/opensearchdescription+xml\"/>"
			+ "<entry><title>War and Peace</title>"
			+ "<author><name>Leo Tolstoy</name></author><author><name>L. Maude</name></author>"
			+ "<summary type=\"html\">An &lt;b&gt;epic&lt;/b&gt; novel</summary>"
			+ "<link rel=\"http://opds-spec.org/image/thumbnail\" href=\"/covers/wp.png\" type=\"image/png\"/>"
			+ "<link rel=\"http://opds-spec.org/acquisition\" href=\"books/wp.epub\" type=\"application/epub+zip\"/>"
			+ "<link rel=\"http://opds-spec.org/acquisition\" href=\"books/wp.acsm\" type=\"application/epub+zip\">"
			+ "<opds:indirectAcquisition type=\"application/vnd.adobe.adept+xml\"/></link></entry>"
			+ "<entry><title>Science</title><content type=\"text\">Books on science</content>"
			+ "<link rel=\"subsection\" href=\"science.xml\" type=\"application/atom+xml;profile=opds-catalog\" thr:count=\"120\"/>"
			+ "</entry></feed>";

	/**
	 * Holds one navigation item, one publication whose title is a language map and whose authors
	 * mix an object and a plain string, and one group whose publication uses the open-access
	 * acquisition rel.
	 */
	private static final String JSON = "{\"metadata\":{\"title\":\"JSON Shelf\"},"
			+ "\"links\":[{\"rel\":\"self\",\"href\":\"/root.json\",\"type\":\"application/opds+json\"},"
			+ "{\"rel\":\"next\",\"href\":\"page2.json\",\"type\":\"application/opds+json\"},"
			+ "{\"rel\":\"search\",\"href\":\"/search{?query}\",\"type\":\"application/opds+json\",\"templated\":true}],"
			+ "\"navigation\":[{\"href\":\"new.json\",\"title\":\"New books\",\"type\":\"application/opds+json\","
			+ "\"properties\":{\"numberOfItems\":5}}],"
			+ "\"publications\":[{\"metadata\":{\"title\":{\"en\":\"Anna Karenina\"},"
			+ "\"author\":[{\"name\":\"Leo Tolstoy\"},\"Anon\"],\"description\":\"<p>A novel</p>\"},"
			+ "\"links\":[{\"rel\":\"http://opds-spec.org/acquisition\",\"href\":\"/books/ak.pdf\",\"type\":\"application/pdf\"}],"
			+ "\"images\":[{\"href\":\"/covers/ak.jpg\",\"type\":\"image/jpeg\"}]}],"
			+ "\"groups\":[{\"metadata\":{\"title\":\"Featured\"},\"publications\":[{\"metadata\":{\"title\":\"Dead Souls\"},"
			+ "\"links\":[{\"rel\":\"http://opds-spec.org/acquisition/open-access\",\"href\":\"/books/ds.fb2.zip\","
			+ "\"type\":\"application/zip\"}]}]}]}";

	/**
	 * Returns the first link whose rels contain rel. If there is none, it fails with an
	 * AssertionError that names the missing rel.
	 */
	private static FeedLink link(List<FeedLink> links, String rel) {
		for (FeedLink link : links) if (link.rels.contains(rel)) return link;
		throw new AssertionError("no " + rel);
	}

	@Test
	public void atomFeedGivesTitleEntriesAuthorsSummariesCoversAndLinks() throws IOException {
		URL url = new URL("http://127.0.0.1:8080/opds/root.xml");
		// parseCatalogXml returns the root element, and its local name shows the Atom feed was
		// read. The &amp; in the title comes back decoded.
		Element feed = OpdsParser.parseCatalogXml(ATOM.getBytes(StandardCharsets.UTF_8));
		assertEquals("feed", DocumentReader.localName(feed));
		assertEquals("Test & Library", OpdsParser.getElementText(feed, "title"));
		// The feed-level links from parseLinks are put straight into parser.items, which is where
		// findLinkByRel searches.
		OpdsParser parser = new OpdsParser(6);
		((ArrayList) parser.items).addAll(OpdsParser.parseLinks(feed, url));
		// xml:base on the feed applies to its links
		assertEquals("http://127.0.0.1:8080/catalog/page2.xml", parser.findLinkByRel("next").href);
		// The link's type attribute is kept as mimeType.
		assertEquals("application/opensearchdescription+xml", parser.findLinkByRel("search").mimeType);

		// Entries come back in document order: index 0 is the book, index 1 the navigation entry.
		ArrayList<Element> entries = OpdsParser.findChildren(feed, "entry");
		OpdsFeed book = OpdsParser.parseEntry(entries.get(0), url);
		assertEquals("War and Peace", book.title);
		// Two author names are joined with ", ". The escaped HTML summary is decoded, and its tags
		// are dropped from id.
		assertEquals("Leo Tolstoy, L. Maude", book.summary);
		assertEquals("An epic novel", book.id);
		List<FeedLink> links = (List<FeedLink>) book.links;
		// Worked: "/covers/wp.png" is an absolute path, so it keeps host and port and skips
		// /catalog/.
		assertEquals("http://127.0.0.1:8080/covers/wp.png", link(links, "http://opds-spec.org/image/thumbnail").href);
		// Links stay in document order: thumbnail, epub, then the acsm link. "books/wp.epub"
		// resolved under /catalog/ gives /catalog/books/wp.epub, and getFormat maps
		// application/epub+zip to "epub".
		FeedLink epub = links.get(1);
		assertEquals("http://127.0.0.1:8080/catalog/books/wp.epub", epub.href);
		assertTrue(epub.isAcquisition());
		assertEquals("epub", epub.getFormat());
		// The indirectAcquisition child alone makes this link not count as an acquisition, despite
		// its same rel and type.
		assertFalse("an indirect acquisition is no download", links.get(2).isAcquisition());

		OpdsFeed section = OpdsParser.parseEntry(entries.get(1), url);
		assertEquals("Books on science", section.id);
		// The thr:count value of 120 is read as the total count. The id comes from the text
		// content.
		assertEquals(120L, section.getTotalCount());
		FeedLink sub = (FeedLink) section.links.get(0);
		// A subsection link with the catalog profile can be opened as a feed, yet it is not a
		// download.
		assertTrue(sub.isOpenable());
		assertFalse(sub.isAcquisition());

		try {
			// A document type declaration with an internal entity must fail with IOException.
			OpdsParser.parseCatalogXml("<!DOCTYPE feed [<!ENTITY x \"y\">]><feed/>".getBytes(StandardCharsets.UTF_8));
			fail("DTD accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void opds2JsonGivesTitleNavigationPublicationsGroupsAndCovers() throws Exception {
		URL url = new URL("http://127.0.0.1:8080/opds/root.json");
		OpdsParser parser = new OpdsParser(6);
		// Fills the title, feed links and entries on parser from one JSON object.
		parser.parseJsonGroups(new JSONObject(JSON), url, "", 0);
		assertEquals("JSON Shelf", parser.value);
		// Worked: "page2.json" resolves against the url argument, /opds/root.json, giving
		// /opds/page2.json, not against the self link. "/search{?query}" keeps its template braces
		// as they are.
		assertEquals("http://127.0.0.1:8080/opds/page2.json", parser.findLinkByRel("next").href);
		assertEquals("http://127.0.0.1:8080/search{?query}", parser.findLinkByRel("search").href);

		List<OpdsFeed> entries = (List<OpdsFeed>) parser.result;
		// Navigation items come first, then publications, then group publications, which gives
		// three entries here.
		assertEquals(3, entries.size());
		assertEquals("New books", entries.get(0).title);
		// The item's numberOfItems of 5 is read as the total count, and its link can be opened as
		// a feed.
		assertEquals(5L, entries.get(0).getTotalCount());
		assertTrue(((FeedLink) entries.get(0).links.get(0)).isOpenable());

		OpdsFeed book = entries.get(1);
		assertEquals("Anna Karenina", book.title);
		// An author given as an object gives its name, and one given as a plain string is used as
		// it is.
		assertEquals("Leo Tolstoy, Anon", book.summary);
		// The description's paragraph tags are stripped, leaving only the text.
		assertEquals("A novel", book.id);
		List<FeedLink> links = (List<FeedLink>) book.links;
		assertEquals("pdf", link(links, "http://opds-spec.org/acquisition").getFormat());
		// The publication's images come back as links with the image rel, resolved to the feed's
		// host.
		assertEquals("http://127.0.0.1:8080/covers/ak.jpg", link(links, "http://opds-spec.org/image").href);

		OpdsFeed grouped = entries.get(2);
		// The group's title is prefixed to the publication's title with " · ".
		assertEquals("Featured · Dead Souls", grouped.title);
		FeedLink fb2 = (FeedLink) grouped.links.get(0);
		assertTrue(fb2.isAcquisition());
		// An open-access acquisition rel still counts as acquisition, and a zip link to a .fb2.zip
		// file gives format "fb2zip".
		assertEquals("fb2zip", fb2.getFormat());

		try {
			// An object with only a top-level title is not accepted as a feed.
			new OpdsParser(6).parseJsonGroups(new JSONObject("{\"title\":\"not a feed\"}"), url, "", 0);
			fail("plain JSON accepted");
		} catch (IOException expected) {
		}
	}
}
