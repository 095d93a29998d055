/*
 * Renders an FB2 (FictionBook XML) document into HTML sections of a DocumentReader with SAX, reading the
 * same source twice with one parser instance. The collecting pass records the language, the cover
 * image id and the ids of images used in top-level bodies, and turns each supported binary into an
 * image URL in imageUrls. It does this either by streaming through an ImageExtractor or by
 * building a data URL. Between passes a cover section may be added. The render pass maps body
 * elements to HTML tags and tracks the open ones in tagStack. This lets flushOutput split long
 * output into sections and reopen the tags in the next one.
 */
package app.reader;

import org.jsoup.nodes.Entities;

import java.util.Base64;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public final class Fb2Parser extends DefaultHandler2 {

    public final DocumentReader book;
    /**
     * Binary id to image URL, filled in the collecting pass and read by the render pass and the
     * cover check.
     */
    public final HashMap imageUrls;
    /**
     * One entry per element open inside a body during rendering; "" marks elements with no closing
     * tag, and entries may carry attributes that are dropped when closing.
     */
    public final ArrayDeque tagStack;
    public final StringBuilder output;
    public final StringBuilder binaryBuffer;
    public final StringBuilder langText;
    /**
     * Ids of images referenced inside a depth-2 body; a cover listed here gets no separate
     * section.
     */
    public final HashSet bodyImageIds;
    /**
     * Set only while a streamed binary is open; render closes it if parsing stops early.
     */
    public ImageExtractor imageSink;
    public String binaryId;
    public String binaryType;
    public String coverImageId;
    public String bodyTitle;
    /**
     * Running totals checked against the budgets: 64 MiB of rendered HTML and 16,777,216 data-URL
     * characters.
     */
    public long textBytes;
    public long imageBytes;
    /**
     * Each depth field holds the depth at which its element opened, or 0 when not inside one, so
     * endElement can recognise that element's close.
     */
    public int depth;
    public int bodyDepth;
    public int coverDepth;
    public int bodyImageDepth;
    public int binaryDepth;
    public int langDepth;
    public boolean inBody;
    public boolean foundFictionBook;
    public boolean collecting;
    public boolean imageTooLarge;
    public boolean hasPendingText;

    public Fb2Parser(DocumentReader book) {
        this.imageUrls = new HashMap<>();
        this.tagStack = new ArrayDeque<>();
        this.output = new StringBuilder();
        this.binaryBuffer = new StringBuilder();
        this.langText = new StringBuilder();
        this.bodyImageIds = new HashSet<>();
        this.book = book;
    }

    /**
     * Parses the book twice: the first pass collects images and the language,
     * the second renders the bodies into sections.
     */
    public static void render(DocumentReader book, InputStreamSource source) throws IOException {
        // The same instance serves both passes so imageUrls, coverImageId, bodyImageIds and the
        // budgets carry over.
        Fb2Parser parser = new Fb2Parser(book);
        var images = parser.imageUrls;
        try {
            parser.collecting = true;
            parser.parseBook(source);
            // A cover image that is not shown inside a body gets its own section.
            if (parser.coverImageId != null && !parser.bodyImageIds.contains(parser.coverImageId) && images.containsKey(parser.coverImageId)) {
                book.addSection(StringMapper.map("Книга"), "<img src=\"" + images.get(parser.coverImageId) + "\">");
            }
            parser.collecting = false;
            parser.parseBook(source);
        } finally {
            var sink = parser.imageSink;
            if (sink != null) sink.close();
        }
    }

    /**
     * Matches on either the local or the qualified name and returns "" when absent, so callers can
     * use isEmpty and startsWith without null checks.
     */
    public static String findAttribute(Attributes attributes, String name) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (name.equals(attributes.getLocalName(i)) || name.equals(attributes.getQName(i))) {
                return attributes.getValue(i);
            }
        }
        return "";
    }

    public final void parseBook(InputStreamSource source) throws IOException {
        // Reset per pass because the instance is reused.
        depth = 0;
        foundFictionBook = false;
        // Both streams are closed by try-with-resources even when parsing throws.
        try (var rawStream = source.openStream(); var limitedStream = new LimitedInputStream(rawStream)) {
            var parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every element check compares
            // against.
            parserFactory.setNamespaceAware(true);
            var parser = parserFactory.newSAXParser();
            var reader = parser.getXMLReader();
            reader.setContentHandler(this);
            reader.setErrorHandler(this);
            reader.setEntityResolver(this);
            // Registering as lexical handler makes startDTD fire, so any DTD aborts the parse.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            reader.parse(new InputSource(limitedStream));
            // Covers a parse that reported no root element at all.
            if (!foundFictionBook) throw new IOException("Это не книга FB2.");
        } catch (ParserConfigurationException | SAXException error) {
            throw new IOException("FB2 contains invalid or unsupported XML.", error);
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        throw new SAXException("External entities are disabled.");
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        throw new SAXException("DTD declarations are not supported in FB2.");
    }

    @Override
    public void error(SAXParseException error) throws SAXParseException {
        // Recoverable errors abort the parse just like fatal ones.
        throw error;
    }

    @Override
    public void fatalError(SAXParseException error) throws SAXParseException {
        throw error;
    }

    @Override
    public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
        // Depth counts from 1 at the root; deeper than 128 levels is rejected. It is not restored
        // on throw, but parseBook resets it.
        if (++depth > 128) {
            throw new SAXException("FB2 nesting is too deep.");
        }
        // Language is captured only in the collecting pass, and only while book.language is still
        // empty.
        if (collecting && localName.equals("lang") && book.language.isEmpty()) {
            langDepth = depth;
            langText.setLength(0);
        }
        if (depth == 1) {
            if (!localName.equals("FictionBook")) throw new SAXException("Not FictionBook");
            foundFictionBook = true;
        }
        if (collecting) {
            // Images inside coverpage overwrite coverImageId, so the last one wins.
            if (localName.equals("coverpage")) {
                coverDepth = depth;
            }
            // Only bodies that are direct children of FictionBook count.
            if (localName.equals("body") && depth == 2) {
                bodyImageDepth = depth;
            }
            if (localName.equals("image")) {
                String href = findAttribute(attributes, "href");
                // Only local references of the form "#id" are recorded, without the '#'.
                if (href.startsWith("#")) {
                    if (coverDepth > 0) coverImageId = href.substring(1);
                    if (bodyImageDepth > 0) bodyImageIds.add(href.substring(1));
                }
            }
            // With a book.source and a supported type the binary is streamed to an ImageExtractor;
            // otherwise its text is buffered in binaryBuffer.
            if (localName.equals("binary") && depth == 2) {
                binaryDepth = depth;
                binaryBuffer.setLength(0);
                binaryId = findAttribute(attributes, "id");
                binaryType = findAttribute(attributes, "content-type");
                imageTooLarge = false;
                if (book.source != null && !binaryId.isEmpty() && Arrays.asList("image/png", "image/jpeg", "image/gif", "image/webp").contains(binaryType)) {
                    try {
                        imageSink = new ImageExtractor(book.source, binaryType);
                        return;
                    } catch (IOException error) {
                        throw new SAXException(error);
                    }
                }
            }
            return;
        }
        if (localName.equals("body") && depth == 2) {
            inBody = true;
            bodyDepth = depth;
            String bodyName = findAttribute(attributes, "name");
            bodyTitle = StringMapper.map(bodyName.equals("notes") ? "Примечания" : "Книга");
            return;
        }
        // Elements outside a body produce no output.
        if (!inBody) return;
        if (localName.equals("image")) {
            String href = findAttribute(attributes, "href");
            // An href that is not local or has no collected URL renders an escaped placeholder
            // instead of an img tag.
            String src = href.startsWith("#") ? (String) imageUrls.get(href.substring(1)) : null;
            output.append(src == null ? Entities.escape(StringMapper.map("[Изображение недоступно]")) : "<img src=\"" + src + "\">");
            // An image counts as content, so a section holding only an image is still emitted.
            hasPendingText = true;
            // The empty entry keeps endElement's pop balanced without emitting a closing tag.
            tagStack.addLast("");
            return;
        }
        if (localName.equals("empty-line")) {
            output.append("<br>");
            tagStack.addLast("");
            return;
        }
        // Unlisted elements such as section become div; for example v opens <p
        // class="reader-verse"> and later closes with </p>.
        String tag = switch (localName) {
            case "p" -> "p";
            case "v" -> "p class=\"reader-verse\"";
            case "poem", "stanza" -> "div class=\"poem\"";
            case "table" -> "table";
            case "tr" -> "tr";
            case "td" -> "td";
            case "th" -> "th";
            case "title" -> "h2";
            case "subtitle" -> "h3";
            case "emphasis" -> "em";
            case "strong" -> "strong";
            case "sub" -> "sub";
            case "sup" -> "sup";
            case "strikethrough" -> "s";
            default -> "div";
        };
        tagStack.addLast(tag);
        output.append('<').append(tag).append('>');
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // Language text may arrive in several chunks; at most 64 characters in total are kept.
        if (langDepth > 0 && langText.length() < 64) {
            langText.append(chars, start, Math.min(length, 64 - langText.length()));
        }
        if (collecting) {
            var sink = imageSink;
            if (sink != null) {
                try {
                    // Once aborted, the rest of this binary is ignored; the cap is 50,331,648
                    // characters of encoded text.
                    if (sink.aborted) return;
                    sink.size += length;
                    if (sink.size > 50_331_648) {
                        sink.aborted = true;
                        return;
                    }
                    // Only base64 characters and whitespace are accepted in binary data.
                    for (int i = start; i < start + length; i++) {
                        char c = chars[i];
                        if ((c >= 'A' && c <= 'Z')
                                || (c >= 'a' && c <= 'z')
                                || (c >= '0' && c <= '9')
                                || c == '+'
                                || c == '/'
                                || c == '='
                                || Character.isWhitespace(c)) {
                            continue;
                        }
                        // A single disallowed character aborts the image before anything of this
                        // chunk is written.
                        sink.aborted = true;
                        return;
                    }
                    // Accepted text, whitespace included, is passed through unchanged.
                    sink.encodedWriter.write(chars, start, length);
                } catch (IOException error) {
                    throw new SAXException(error);
                }
                return;
            }
            if (binaryDepth > 0 && !imageTooLarge) {
                // Per image at most 4,194,304 characters are buffered, and nothing more is
                // buffered once 16,777,216 data-URL characters exist. Once too large, the buffer
                // is cleared and the rest is ignored until the binary closes.
                if (binaryBuffer.length() + length > 4_194_304 || imageBytes >= 16_777_216L) {
                    imageTooLarge = true;
                    binaryBuffer.setLength(0);
                } else {
                    binaryBuffer.append(chars, start, length);
                }
            }
            return;
        }
        if (!inBody) return;
        int limit = start + length;
        // Escape the text in chunks without splitting surrogate pairs.
        while (start < limit) {
            int next = Math.min(limit, start + 4096);
            if (next < limit && Character.isHighSurrogate(chars[next - 1])) {
                next--;
            }
            String part = new String(chars, start, next - start);
            String escaped = Entities.escape(part);
            output.append(escaped);
            // Whitespace-only text does not by itself make a section worth emitting.
            if (!part.trim().isEmpty()) hasPendingText = true;
            // At 48,000 buffered characters a section is emitted even in the middle of an element.
            if (output.length() >= 48_000) flushOutput();
            start = next;
        }
    }

    @Override
    public void endElement(String namespace, String localName, String qName) throws SAXException {
        // depth is at least 1 here, so a langDepth of 0 never matches.
        if (langDepth == depth) {
            String lang = OfficeConverter.normalizeLang(langText.toString().trim());
            book.language = lang;
            langDepth = 0;
        }
        if (collecting) {
            if (binaryDepth == depth) {
                ImageExtractor sink = imageSink;
                if (sink != null) {
                    try {
                        String url = sink.finishImage();
                        // The first binary with a given id wins; a null result adds nothing.
                        if (url != null) imageUrls.putIfAbsent(binaryId, url);
                        imageSink = null;
                    } catch (IOException error) {
                        throw new SAXException(error);
                    }
                } else {
                    if (!imageTooLarge && !binaryId.isEmpty() && Arrays.asList("image/png", "image/jpeg", "image/gif", "image/webp").contains(binaryType)) {
                        try {
                            // The MIME decoder accepts line breaks; re-encoding gives compact
                            // base64. Invalid input throws IllegalArgumentException and the image
                            // is skipped.
                            byte[] bytes2 = Base64.getMimeDecoder().decode(binaryBuffer.toString());
                            String base64 = Base64.getEncoder().encodeToString(bytes2);
                            // Duplicate ids keep the first image, and the total stays within the
                            // budget.
                            if (imageBytes + base64.length() <= 16_777_216L && !imageUrls.containsKey(binaryId)) {
                                imageUrls.put(binaryId, "data:" + binaryType + ";base64," + base64);
                                imageBytes += base64.length();
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                binaryBuffer.setLength(0);
                binaryDepth = 0;
            }
        } else if (inBody) {
            // Closing the body emits the remainder and resets buffer and stack, so the next body
            // starts empty.
            if (depth == bodyDepth) {
                flushOutput();
                inBody = false;
                output.setLength(0);
                tagStack.clear();
            } else {
                // The pop mirrors the push in startElement; split drops attributes, so "div
                // class=\"poem\"" closes as </div>.
                String tag = (String) tagStack.removeLast();
                if (!tag.isEmpty()) {
                    output.append("</");
                    output.append(tag.split(" ", 2)[0]);
                    output.append('>');
                }
                if (output.length() >= 48_000) flushOutput();
            }
        }
        if (collecting) {
            if (coverDepth == depth) coverDepth = 0;
            if (bodyImageDepth == depth) bodyImageDepth = 0;
        }
        // Decremented last so every comparison above uses the closing element's depth.
        depth--;
    }

    /**
     * Closes the open tags, emits the buffered HTML as a section and reopens the tags.
     * Without pending text the buffer is only reset to the open tags.
     */
    public final void flushOutput() throws SAXException {
        // The buffer then holds only markup, so it is discarded and rebuilt from the open tags.
        if (!hasPendingText) {
            output.setLength(0);
            for (Object tagObj : tagStack) {
                String tag = (String) tagObj;
                if (!tag.isEmpty()) output.append('<').append(tag).append('>');
            }
            return;
        }
        // Closing runs innermost first; for a stack [div, p, em] this appends </em></p></div>.
        var descendingIterator = tagStack.descendingIterator();
        while (descendingIterator.hasNext()) {
            String tag = (String) descendingIterator.next();
            if (!tag.isEmpty()) output.append("</").append(tag.split(" ", 2)[0]).append('>');
        }
        textBytes += output.length();
        // The budget counts every emitted section, closing tags included.
        if (textBytes > 64L * 1024 * 1024) {
            throw new SAXException("FB2 rendered text exceeds the memory budget.");
        }
        String html = output.toString();
        book.addSection(bodyTitle, html);
        output.setLength(0);
        hasPendingText = false;
        // Reopening outer to inner, e.g. <div><p><em>, lets the next section continue the same
        // nesting.
        for (Object tagObj : tagStack) {
            String tag = (String) tagObj;
            if (!tag.isEmpty()) output.append('<').append(tag).append('>');
        }
    }
}
