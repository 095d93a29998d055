/*
 * Fetches an OPDS catalog into a UrlFeed or, when built around a zip archive, opens one archived
 * entry as a stream; source and entry must have the runtime types the called method casts them to.
 * load downloads into memory, picks XML or JSON from the first non-blank character and fills an
 * OpdsParser: XML feeds add facet links and entries, a bare XML entry becomes a one-item list, and
 * JSON passes a depth check before parseJsonGroups.
 */
package app.reader;

import auth.AuthSession;
import app.net.UrlValidator;
import org.jsoup.nodes.Element;
import app.opds.OpdsParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogLoader implements InputStreamSource, FeedLoader {
    public final AutoCloseable source;
    public final Object entry;

    public CatalogLoader(AutoCloseable source, Object entry) {
        this.source = source;
        this.entry = entry;
    }

    @Override
    public final Object load(CancelableRequest cancel) throws IOException {
        // load needs an OpdsBrowser source and a URL entry; any other pairing fails with
        // ClassCastException.
        OpdsBrowser browser = (OpdsBrowser) source;
        URL url = (URL) entry;
        UrlValidator fetcher = browser.urlValidator;
        AuthSession session = browser.authSession;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The body is capped at 8388608 bytes (8 MiB) and the progress callback does nothing.
        URL response = fetcher.download(url, session, cancel, output, 8388608L, new NoOpLongConsumer());
        byte[] catalogData = output.toByteArray();
        // The URL carried by the download result, not the requested one, is passed to every parse
        // call and to the returned feed.
        URL works = response;
        if (catalogData.length > 8388608L) {
            throw new IOException("Catalog exceeds size limit.");
        }
        OpdsParser parser = new OpdsParser(6);
        ArrayList links = (ArrayList) parser.items;
        // Stripping a leading byte order mark and surrounding whitespace lets the first character
        // decide: anything not starting with '{' is parsed as XML.
        String jsonText = new String(catalogData, StandardCharsets.UTF_8).replaceFirst("^\\uFEFF", "").trim();
        if (!jsonText.startsWith("{")) {
            Element document = OpdsParser.parseCatalogXml(catalogData);
            if (DocumentReader.localName(document).equals("entry")) {
                parser.addEntry(OpdsParser.parseEntry(document, works));
                // The entry just added is the only one at index 0, so a standalone entry document
                // takes its title as the feed title.
                parser.value = ((OpdsFeed) ((ArrayList) parser.result).get(0)).title;
            } else if (DocumentReader.localName(document).equals("feed")) {
                parser.value = OpdsParser.getElementText(document, "title");
                links.addAll(OpdsParser.parseLinks(document, works));
                int linkCount = links.size();
                for (int i = 0; i < linkCount; i++) {
                    FeedLink facet = (FeedLink) links.get(i);
                    // Only openable links carrying the facet, sort/new or sort/popular relation
                    // become one-link entries, titled by rel, or by href when rel is empty.
                    if (!facet.isOpenable() || !(facet.rels.contains("http://opds-spec.org/facet") || facet.rels.contains("http://opds-spec.org/sort/new") || facet.rels.contains("http://opds-spec.org/sort/popular"))) continue;
                    String title = facet.title.isEmpty() ? facet.href : facet.title;
                    List links2 = Collections.singletonList(facet);
                    parser.addEntry(new OpdsFeed(title, "", "", links2));
                }
                ArrayList entries = OpdsParser.findChildren(document, "entry");
                int entryCount = entries.size();
                for (int i = 0; i < entryCount; i++) {
                    parser.addEntry(OpdsParser.parseEntry((Element) entries.get(i), works));
                }
            } else {
                throw new IOException("This address is not an OPDS catalog.");
            }
        } else {
            // Reject JSON nested deeper than 64 levels before handing it to the parser
            int nestingDepth = 0;
            boolean insideString = false;
            boolean previousEscaped = false;
            int i = 0;
            // Quotes toggle string mode and the character after a backslash is skipped, so
            // brackets inside strings never count; for {"a":"[["} the depth peaks at 1.
            while (i < jsonText.length()) {
                char cp = jsonText.charAt(i);
                if (insideString) {
                    if (previousEscaped) {
                        previousEscaped = false;
                    } else if (cp == '\\') {
                        previousEscaped = true;
                    } else if (cp == '\"') {
                        insideString = false;
                    }
                } else {
                    if (cp == '\"') {
                        insideString = true;
                    } else if (cp == '{' || cp == '[') {
                        if (++nestingDepth > 64) {
                            throw new IOException("Catalog nesting is too deep.");
                        }
                    } else if (cp == '}' || cp == ']') {
                        --nestingDepth;
                    }
                }
                ++i;
            }
            try {
                parser.parseJsonGroups(new JSONObject(jsonText), works, "", 0);
            }
            catch (JSONException e) {
                throw new IOException("Invalid OPDS JSON.", e);
            }
        }
        // Any path that leaves the title empty falls back to "OPDS".
        if (((String) parser.value).isEmpty()) {
            parser.value = "OPDS";
        }
        return new UrlFeed(works, parser);
    }

    @Override
    public InputStream openStream() throws IOException {
        // openStream needs a ZipFile source and one of its ZipEntry objects.
        return ((ZipFile) source).getInputStream((ZipEntry) entry);
    }
}
