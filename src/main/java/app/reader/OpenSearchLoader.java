/*
 * Implements two callback interfaces over three untyped fields whose meaning depends on which
 * method runs. In load they are an OpdsBrowser, the descriptor URL and a query string. load
 * fetches an OpenSearch description, picks the first Url entry with an accepted feed type,
 * resolves its template against the descriptor's base and fills in the query. In d the same fields
 * are a controller, a map and a buffer.
 */
package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import auth.AuthSession;
import app.net.UrlValidator;
import app.opds.OpdsParser;

public final class OpenSearchLoader implements FeedLoader {
    public final Object reader;
    public final Serializable url;
    public final Object query;

    public OpenSearchLoader(Object reader, Serializable url, Object query) {
        this.reader = reader;
        this.url = url;
        this.query = query;
    }

    @Override
    public Object load(CancelableRequest token) throws IOException {
        OpdsBrowser browser = (OpdsBrowser) reader;
        URL root = (URL) url;
        String query = (String) this.query;
        UrlValidator fetcher = browser.urlValidator;
        AuthSession session = browser.authSession;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The fetch is given an 8 MiB limit and a progress consumer that ignores updates; the byte
        // count is checked again afterwards, and anything larger is rejected.
        URL descriptorUrl = fetcher.download(root, session, token, stream,
                8 * 1024 * 1024, new NoOpLongConsumer());
        byte[] descriptorBytes = stream.toByteArray();
        // The URL reported by the fetch result, not root, is passed to resolveBase for relative
        // templates.
        if (descriptorBytes.length > 8 * 1024 * 1024) {
            throw new IOException("Search descriptor exceeds size limit.");
        }
        org.jsoup.nodes.Element document = OpdsParser.parseCatalogXml(descriptorBytes);
        // The document is rejected unless its root local name is OpenSearchDescription.
        if (!DocumentReader.localName(document).equals("OpenSearchDescription")) {
            throw new IOException("Invalid OpenSearch descriptor.");
        }

        // Use the first Url entry whose type is accepted.
        for (org.jsoup.nodes.Element url : OpdsParser.findChildren(document, "Url")) {
            String type = url.attr("type");
            // Entries whose type fails isFeedType are skipped; if none qualifies, load throws
            // instead of returning.
            if (OpdsParser.isFeedType(type)) {
                String template = url.attr("template");
                String resolved = OpdsParser.resolveHref(
                        OpdsParser.resolveBase(url, descriptorUrl), template, true);
                return OpdsParser.buildSearchUrl(resolved, query);
            }
        }
        throw new IOException("No OPDS search template found.");
    }

    /* Unused copy of a library's callback (w2.l_2.d over v2.z5/v2.s7), merged into this class; not compiled.
    @Override
    public void d(z5 channels) {
        w2.k_2 controller = (w2.k_2) reader;
        HashMap pivots = (HashMap) url;
        w2.e_2 buffer = (w2.e_2) query;

        // Only a result whose g() returns 426 is handled. The lookup key uses the first 16 bytes
        // of c, zero-padded by Arrays.copyOf if shorter, and a channel found there moves from
        // controller.p to buffer.d; a missing key changes nothing.
        if (channels.g() == 426) {
            v2.l3_2 channel = (v2.l3_2) pivots.get(n4.o.b(
                    Arrays.copyOf(((s7) channels).c, 16)));
            if (channel != null) {
                buffer.d.add(channel);
                controller.p.remove(channel);
            }
        }
    }
    */
}
