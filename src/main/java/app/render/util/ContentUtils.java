/*
 * Holds static helpers that turn document content into reader sections and HTML:
 * syntax-highlighted paging of text sources, FB3 package unpacking with inlined images, MathML
 * rendered as classed spans, and hand-built double formatting, plus small guard, stream and close
 * helpers. highlightSourceFile and parseFb3Book both append BookSection entries to a
 * DocumentReader's sections list. The FB3 path runs findFb3BodyPath, builds a relationship image
 * map, then recurses through appendFb3Node, with resolveFb3Path confining every part name inside
 * the package. mathmlToHtml, renderChild, renderChildren and withScripts recurse into one another
 * and pass along one depth counter that caps nesting. The only shared mutable state is the static
 * defaultProvider, filled on first use.
 */
package app.render.util;

import android.util.Log;

import com.tom_roush.fontbox.util.autodetect.FontDirFinder;

import com.tom_roush.pdfbox.pdmodel.font.FontMapper;

import org.jsoup.nodes.TextNode;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;

import java.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

import app.reader.DocumentReader;
import app.reader.BookSection;
import app.reader.SyntaxHighlighter;
import app.reader.TextFileTypes;
import app.reader.SvgSanitizer;
import app.reader.OfficeConverter;

import com.tom_roush.pdfbox.pdmodel.font.FontMappers;
import org.jsoup.helper.ValidationException;

/**
 * The static helpers use no instance state; find() is the one concrete instance method, and it
 * depends only on the abstract getFilePaths.
 */
public abstract class ContentUtils implements FontDirFinder {

    /**
     * Public and static, so any caller may replace it; getDefaultProvider keeps a non-null value
     * as it is and fills a null one with FontMappers.instance().
     */
    public static FontMapper defaultProvider;

    /**
     * Lazily assigns FontMappers.instance() on the first call made while the field is null, then
     * returns the field, so repeated calls return the same object.
     */
    public static FontMapper getDefaultProvider() {
        FontMapper fontProvider = defaultProvider;

        if (fontProvider == null) {
            defaultProvider = FontMappers.instance();
        }

        return defaultProvider;
    }

    /**
     * Throws ValidationException with str when condition holds; failUnless below is the same test
     * inverted.
     */
    public static void failIf(String str, boolean condition) {
        if (condition) throw new ValidationException(str);
    }

    /**
     * Returns true for VirtualMachineError, ThreadDeath, InterruptedException and LinkageError,
     * and false for every other throwable, including null, since instanceof is false on null.
     */
    public static boolean isFatalError(Throwable th) {
        if (!(th instanceof VirtualMachineError)) {
            if (!(th instanceof ThreadDeath)) {
                if (!(th instanceof InterruptedException)) {
                    if (!(th instanceof LinkageError)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static void failUnless(String str, boolean condition) {
        if (!condition) throw new ValidationException(str);
    }

    public static void requireTrue(boolean condition) {
        if (!condition) throw new ValidationException("Must be true");
    }

    /**
     * Splits a text source into pages of about 24,000 characters, highlights each page into span
     * markup and adds one BookSection per page. The highlighter object hl lives across pages, so a
     * comment, string or nested parenthesis left open at a page break resumes on the next page.
     * The caller gets IOException for oversized, EPS-preview or binary input.
     */
    public static DocumentReader highlightSourceFile(File source, String type) throws IOException {
        // The size check runs before any read, so a file over the limit is rejected without being
        // loaded; readLimited then bounds the read itself in case the file grows.
        if (source.length() > 8388608L) {
            throw new IOException("Source file too large (8 MB limit)");
        }
        byte[] bytes;
        try (InputStream in = new FileInputStream(source)) {
            bytes = DocumentReader.readLimited(in, 8388608);
        }

        // Rejects input whose first four bytes match the signature that the message names as a
        // binary EPS preview, before any decoding work.
        if (bytes.length >= 4
                && (bytes[0] & 0xff) == 0xc5 && (bytes[1] & 0xff) == 0xd0
                && (bytes[2] & 0xff) == 0xd3 && (bytes[3] & 0xff) == 0xc6) {
            throw new IOException("Binary EPS preview is not a text source");
        }
        // Converting CRLF first and then lone CR means every line break is a single LF, which the
        // page splitter and the line-comment scanners rely on.
        final String text = DocumentReader.decodeText(bytes).replace("\r\n", "\n").replace('\r', '\n');

        // Any NUL or C0 control character other than LF, tab and form feed marks the data as
        // binary; CR cannot trigger this because it was already converted.
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (ch == '\0' || (ch < ' ' && ch != '\n' && ch != '\t' && ch != '\f')) {
                throw new IOException("Binary source data");
            }
        }

        final DocumentReader out = new DocumentReader();
        final SyntaxHighlighter hl = new SyntaxHighlighter(type);
        // Page length in UTF-16 chars; a page may come out shorter when it ends at a newline.
        final int target = 24_000;

        for (int start = 0, page = 1; ; page++) {
            int end = Math.min(text.length(), start + target);

            // Cut the page just after the last newline at or before end, but only if that newline
            // lies beyond half the target. Example: start 0, end 24000, last newline at 20000,
            // which is past 12000, so end becomes 20001. If the last newline is at 5000 instead,
            // the cut stays at 24000, moved back one char when char 23999 is a high surrogate so a
            // pair is never split.
            if (end < text.length()) {
                int newline = text.lastIndexOf('\n', end);
                if (newline > start + target / 2) {
                    end = newline + 1;
                } else if (Character.isHighSurrogate(text.charAt(end - 1))) {
                    end--;
                }
            }

            // Titles read like "PY · 3": the type upper-cased with Locale.ROOT, so it does not
            // depend on the device locale, followed by the page number.
            final String title = type.toUpperCase(Locale.ROOT) + " · " + page;
            final String chunk = text.substring(start, end);
            final String language = hl.language;
            final StringBuilder highlighted = new StringBuilder();

            // PostScript and EPS use their own tokenizer below; every other language shares this
            // generic one.
            if (!language.equals("ps") && !language.equals("eps")) {
                int pos = 0;
                while (pos < chunk.length()) {
                    // an open block comment carries over from the previous token or page
                    final String pendingEnd = hl.pendingEnd;
                    if (pendingEnd != null) {
                        final int found = chunk.indexOf(pendingEnd, pos);
                        final int stop = found < 0 ? chunk.length() : hl.pendingEnd.length() + found;
                        SyntaxHighlighter.appendSpan(highlighted, hl.pendingStyle, chunk.substring(pos, stop));
                        if (found >= 0) {
                            hl.pendingEnd = null;
                        }
                        pos = stop;
                        continue;
                    }

                    final char ch = chunk.charAt(pos);
                    // a surrogate pair counts as one character
                    int next = pos + (Character.isHighSurrogate(ch) && pos + 1 < chunk.length()
                            && Character.isLowSurrogate(chunk.charAt(pos + 1)) ? 2 : 1);

                    // Only records the closer and does not advance pos; the next pass takes the
                    // pending branch, which emits the opener and everything through the closer as
                    // one comment span, or the rest of the page when no closer appears.
                    if (chunk.startsWith("<!--", pos)) {
                        hl.pendingEnd = "-->";
                        hl.pendingStyle = "comment";
                        continue;
                    }
                    if (chunk.startsWith("/*", pos)) {
                        hl.pendingEnd = "*/";
                        hl.pendingStyle = "comment";
                        continue;
                    }

                    String style;
                    // Line comments stop before the newline, so the newline is emitted as its own
                    // unstyled token on the next pass.
                    if (chunk.startsWith("//", pos) || (hl.hashComments && ch == '#')
                            || ((language.equals("sql") || language.equals("lua")) && chunk.startsWith("--", pos))
                            || ((language.equals("tex") || language.equals("bib")) && ch == '%')) {
                        next = chunk.indexOf('\n', pos);
                        if (next < 0) {
                            next = chunk.length();
                        }
                        style = "comment";
                    } else if (ch == '\'' || ch == '"' || ch == '`') {
                        // Scans to the matching quote with a backslash skipping the next char.
                        // Single and double quotes also stop at a newline, which is included in
                        // the span, while backtick strings run across lines until the page ends.
                        while (next < chunk.length()) {
                            final char quoted = chunk.charAt(next++);
                            if (quoted == '\\' && next < chunk.length()) {
                                next++;
                                continue;
                            }
                            if (quoted == ch || (quoted == '\n' && ch != '`')) {
                                break;
                            }
                        }
                        style = "string";
                    } else {
                        final Set<?> fileTypes = TextFileTypes.textExtensions;
                        // For markup-like languages a '<' starts a tag span through the next '>',
                        // or to the page end when none follows.
                        if (Arrays.asList(new String[]{"html", "htm", "xhtml", "xml", "xsd", "xsl", "xslt", "dtd",
                                "svg", "rss", "atom", "kml", "gpx", "graphml", "jsx", "tsx", "fodt", "fods", "fodp",
                                "fodg", "abw", "dita", "ditamap", "ttml", "dfxp"}).contains(language) && ch == '<') {
                            next = chunk.indexOf('>', pos);
                            next = next >= 0 ? next + 1 : chunk.length();
                            style = "tag";
                        } else if ((ch == '$' || ch == '@') && next < chunk.length()
                                && Character.isJavaIdentifierPart(chunk.charAt(next))) {
                            // A '$' or '@' counts as a variable only when an identifier char
                            // follows at once; a lone '$' falls through to the branches below.
                            while (next < chunk.length() && Character.isJavaIdentifierPart(chunk.charAt(next))) {
                                next++;
                            }
                            style = "variable";
                        } else if (Character.isDigit(ch)) {
                            // A number runs on through letters, digits, dots and underscores, so
                            // "0x1F", "1.5e3" and "1_000" each stay one token.
                            while (next < chunk.length() && (Character.isLetterOrDigit(chunk.charAt(next))
                                    || chunk.charAt(next) == '.' || chunk.charAt(next) == '_')) {
                                next++;
                            }
                            style = "number";
                        } else if (Character.isJavaIdentifierStart(ch)) {
                            // Identifiers may include '-', so "font-size" is one word.
                            while (next < chunk.length()
                                    && (Character.isJavaIdentifierPart(chunk.charAt(next)) || chunk.charAt(next) == '-')) {
                                next++;
                            }
                            final String word = chunk.substring(pos, next);
                            // after skips spaces and tabs only; "name = 1" and "name: x" make
                            // "name" a key, while a newline before ':' does not.
                            int after = next;
                            while (after < chunk.length() && (chunk.charAt(after) == ' ' || chunk.charAt(after) == '\t')) {
                                after++;
                            }
                            // keywords and words followed by ':' or '=' are keys
                            style = SyntaxHighlighter.KEYWORDS.contains(word.toLowerCase(Locale.ROOT))
                                    || (after < chunk.length() && (chunk.charAt(after) == ':' || chunk.charAt(after) == '='))
                                    ? "key" : null;
                        } else if ((language.equals("diff") || language.equals("patch"))
                                && (pos == 0 || chunk.charAt(pos - 1) == '\n') && (ch == '+' || ch == '-')) {
                            // In diffs only a '+' or '-' at the start of a line styles the whole
                            // line: added lines take the string style, removed lines the number
                            // style.
                            next = chunk.indexOf('\n', pos);
                            if (next < 0) {
                                next = chunk.length();
                            }
                            style = ch == '+' ? "string" : "number";
                        } else {
                            style = null;
                        }
                    }
                    SyntaxHighlighter.appendSpan(highlighted, style, chunk.substring(pos, next));
                    pos = next;
                }
            } else {
                // PostScript tokenizer; its state (inLineComment, parenDepth, escaped, pendingEnd)
                // lives on hl and carries across pages. Each branch sets stop past pos, so every
                // pass makes progress.
                int stop;
                for (int pos = 0; pos < chunk.length(); pos = stop) {
                    final char ch = chunk.charAt(pos);
                    final int depth = hl.parenDepth;
                    String style;
                    // '%' begins a comment only outside strings. When the page ends before a
                    // newline, inLineComment stays true and the next page resumes inside the
                    // comment; otherwise the newline is included in the span.
                    if (hl.inLineComment || (depth == 0 && hl.pendingEnd == null && ch == '%')) {
                        stop = chunk.indexOf('\n', pos);
                        hl.inLineComment = stop < 0;
                        stop = stop < 0 ? chunk.length() : stop + 1;
                        style = "comment";
                    } else if (depth > 0 || (hl.pendingEnd == null && ch == '(')) {
                        // parenthesised string; nesting and escapes carry over between chunks
                        int from;
                        // A new string consumes its '(' and starts at depth 1; a resumed one
                        // starts at pos with the depth carried over. Example: "(a(b)c)" climbs to
                        // 2 and returns to 0 only at the last ')', which ends the span.
                        if (depth == 0) {
                            hl.parenDepth = 1;
                            from = pos + 1;
                        } else {
                            from = pos;
                        }
                        while (true) {
                            if (from >= chunk.length()) {
                                stop = from;
                                break;
                            }
                            stop = from + 1;
                            final char inner = chunk.charAt(from);
                            // The escaped flag makes the char after a backslash inert, so "\)"
                            // does not close the string, even when the backslash ended the
                            // previous page.
                            if (hl.escaped) {
                                hl.escaped = false;
                            } else if (inner == '\\') {
                                hl.escaped = true;
                            } else if (inner == '(') {
                                hl.parenDepth++;
                            } else if (inner == ')' && --hl.parenDepth == 0) {
                                break;
                            }
                            from = stop;
                        }
                        style = "string";
                    } else if (hl.pendingEnd != null || (ch == '<' && !chunk.startsWith("<<", pos))) {
                        // hex or ASCII85 string
                        int from;
                        // "<~" opens a string closed by "~>" and a single '<' one closed by '>';
                        // both openers are skipped before searching, and the closer is kept in
                        // pendingEnd until it is found.
                        if (hl.pendingEnd == null) {
                            final String closing = chunk.startsWith("<~", pos) ? "~>" : ">";
                            hl.pendingEnd = closing;
                            from = (closing.equals("~>") ? 2 : 1) + pos;
                        } else {
                            from = pos;
                        }
                        final int found = chunk.indexOf(hl.pendingEnd, from);
                        stop = found < 0 ? chunk.length() : hl.pendingEnd.length() + found;
                        if (found >= 0) {
                            hl.pendingEnd = null;
                        }
                        style = "string";
                    } else if (chunk.startsWith("<<", pos) || chunk.startsWith(">>", pos)) {
                        // "<<" and ">>" are dictionary brackets, two chars each, styled as tags.
                        stop = pos + 2;
                        style = "tag";
                    } else if (ch == '/') {
                        // A name is '/' or '//' followed by all chars up to the next delimiter.
                        stop = pos + 1;
                        if (stop < chunk.length() && chunk.charAt(stop) == '/') {
                            stop = pos + 2;
                        }
                        while (stop < chunk.length() && !SyntaxHighlighter.isDelimiter(chunk.charAt(stop))) {
                            stop++;
                        }
                        style = "variable";
                    } else if (SyntaxHighlighter.isDelimiter(ch)) {
                        stop = pos + 1;
                        style = null;
                    } else {
                        // The word spans up to the next delimiter and is at least one char, since
                        // ch itself is not a delimiter.
                        for (stop = pos; stop < chunk.length() && !SyntaxHighlighter.isDelimiter(chunk.charAt(stop)); stop++) {}
                        final String word = chunk.substring(pos, stop);
                        if (SyntaxHighlighter.POSTSCRIPT_OPERATORS.contains(word)) {
                            style = "key";
                        } else if (word.matches("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?|[0-9]+#[0-9A-Za-z]+")) {
                            style = "number";
                        } else {
                            style = null;
                        }
                    }
                    SyntaxHighlighter.appendSpan(highlighted, style, chunk.substring(pos, stop));
                }
            }

            // Each page gets its own pre/code wrapper, so the spans never cross a section
            // boundary.
            final String body = "<pre class=\"source-code\"><code>"
                    + highlighted
                    + "</code></pre>";

            out.sections.add(new BookSection(title, body));
            // The test sits after the add, so an empty file still yields one empty page titled
            // with page 1.
            if (end >= text.length()) break;
            start = end;
        }

        return out;
    }

    public static void parseFb3Book(DocumentReader reader, ZipFile zip) throws IOException {
        // Refuses packages with more than 10,000 entries before reading anything.
        if (zip.size() > 10_000) {
            throw new IOException("Too many FB3 entries");
        }

        // The body part name comes from [Content_Types].xml; a package without a matching Override
        // is rejected.
        final String body = findFb3BodyPath(reader, zip);

        if (body == null) {
            throw new IOException("FB3 body missing");
        }

        final HashMap<String, String> images = new HashMap<>();
        // Relationships live beside the body: "fb3/body.xml" gives directory "fb3/" and relsPath
        // "fb3/_rels/body.xml.rels", and a body at the root gives "_rels/body.xml.rels".
        final int ds = body.lastIndexOf('/');
        final String directory = ds < 0 ? "" : body.substring(0, ds + 1);
        final String relsPath = directory + "_rels/" + body.substring(ds + 1) + ".rels";

        if (zip.getEntry(relsPath) != null) {
            for (Element relation : DocumentReader.childrenNamed(
                    DocumentReader.parseXml(reader.readEntry(zip, relsPath)),
                    "Relationship")
            ) {
                // Only internal relationships whose Type ends in "/image" enter the map, keyed by
                // Id, with each Target resolved against the body directory, so an image can never
                // point outside the package.
                if (!DocumentReader.attrValue(relation, "TargetMode").equalsIgnoreCase("External")
                        && DocumentReader.attrValue(relation, "Type").endsWith("/image")) {
                    images.put(
                            DocumentReader.attrValue(relation, "Id"),
                            resolveFb3Path(directory, DocumentReader.attrValue(relation, "Target")));
                }
            }
        }

        final Element root = DocumentReader.parseXml(reader.readEntry(zip, body));
        final Element content = DocumentReader.firstChild(root, "fb3-body");

        if (content == null) {
            throw new IOException("Invalid FB3 body");
        }

        // Each child of fb3-body becomes one section, built by the recursive appendFb3Node
        // starting at depth 0.
        for (Element sec : content.children()) {
            final StringBuilder html = new StringBuilder();

            appendFb3Node(reader, zip, sec, images, html, 0);

            // The default number continues from sections already in the reader, so sections added
            // earlier keep the numbering going.
            String title = "Chapter " + (reader.sections.size() + 1);
            Element t = DocumentReader.firstChild(sec, "title");

            if (t != null && !t.text().isEmpty()) {
                title = t.text();
            }

            // A child whose HTML is blank after trimming adds no section, yet it still counts
            // toward nothing because numbering reads sections.size().
            if (!html.toString().trim().isEmpty()) {
                reader.sections.add(new BookSection(title, html.toString()));
            }
        }
    }

    /**
     * Drops everything up to and including the first ':' of element.normalName(), so "m:mfrac" gives
     * "mfrac" and a name without a colon is returned whole.
     */
    public static String getLocalName(final Element element) {
        final String name = element.normalName();
        final int pos = name.indexOf(':');

        return pos < 0 ? name : name.substring(pos + 1);
    }

    public static void requireNonEmpty(String str) {
        if (str == null || str.length() == 0) {
            throw new ValidationException("String must not be empty");
        }
    }

    public static void requireNonEmpty(String str, String str2) {
        if (str == null || str.length() == 0) {
            throw new ValidationException(str2);
        }
    }

    public static void requireNonNull(Object obj) {
        if (obj == null) {
            throw new ValidationException("Object must not be null");
        }
    }

    /**
     * Reads count records, each a type byte followed by its payload: 0 consumes a long and yields
     * null, 1 a double, 2 whatever b0.i reads, 4 a Boolean, and 16 an f4.a_2 value. Any other type
     * byte throws, as does a negative count, checked before allocation.
     */
    /* Unused copy of POI's ConstantValueParser.parse; not compiled.
    public static Object[] readValues(int count, u_2 byteReader) {
        if (count < 0) {
            throw new IllegalArgumentException("Invalid number of values to parse: " + count);
        }
        Object[] values = new Object[count];

        for (int index = 0; index < count; index++) {
            byte readByte = byteReader.readByte();
            Object obj;
            switch (readByte) {
                // The long is read only to keep the reader aligned; its value is dropped.
                case 0:
                    byteReader.readLong();
                    obj = null;
                    break;
                case 1:
                    obj = byteReader.readDouble();
                    break;
                case 2:
                    obj = b0.i(byteReader);
                    break;
                case 4:
                    // Only the low byte of the long decides the Boolean; 0 and 1 are accepted and
                    // anything else throws.
                    byte readLong2 = (byte) byteReader.readLong();

                    if (readLong2 == 0) {
                        obj = Boolean.FALSE;
                    } else if (readLong2 == 1) {
                        obj = Boolean.TRUE;
                    } else {
                        throw new IllegalArgumentException("unexpected boolean encoding (" + readLong2 + ")");
                    }
                    break;
                // Consumes three fields but keeps only the first, the error code.
                case 16:
                    int error = byteReader.e();
                    byteReader.e();
                    byteReader.readInt();
                    x1.d_2 logger = f4.a_2.b;
                    obj = null;
                    // Codes known to l4.l_2 map by ordinal 1 to 7 onto the shared constants
                    // f4.a_2.c to f4.a_2.i.
                    if (l4.l_2.c(error)) {
                        switch (l4.l_2.b(error).ordinal()) {
                            case 1:
                                obj = f4.a_2.c;
                                break;
                            case 2:
                                obj = f4.a_2.d;
                                break;
                            case 3:
                                obj = f4.a_2.e;
                                break;
                            case 4:
                                obj = f4.a_2.f;
                                break;
                            case 5:
                                obj = f4.a_2.g;
                                break;
                            case 6:
                                obj = f4.a_2.h;
                                break;
                            case 7:
                                obj = f4.a_2.i;
                                break;
                            default:
                                break;
                        }
                    }
                    // An unknown code, or a known one whose ordinal falls outside 1 to 7, is
                    // logged as a warning and wrapped in a new f4.a_2 rather than failing the
                    // read.
                    if (obj == null) {
                        logger.h().j("Warning - unexpected error code ({})", k0_2.a(error));
                        obj = new f4.a_2(error);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown grbit value (" + readByte + ")");
            }
            values[index] = obj;
        }

        return values;
    }
    */

    /**
     * Resolves href against basePath and returns a path relative to the package root, throwing
     * IOException for external, malformed or escaping references.
     */
    public static String resolveFb3Path(String basePath, String href) throws IOException {
        try {
            final URI reference = new URI(href);

            if (reference.isAbsolute() || reference.getRawAuthority() != null) {
                throw new IOException("External FB3 resource");
            }

            // Prefixing "/" makes the base absolute so resolve and normalize work on a rooted
            // path. Example: base "fb3/" with "img/a.png" gives "/fb3/img/a.png".
            String path = new URI("/" + basePath)
                    .resolve(reference)
                    .normalize()
                    .getPath();

            // normalize keeps ".." segments it cannot cancel, so "../../x" from "fb3/" leaves
            // "/../x", and the "/../" test rejects it; backslashes are refused outright.
            if (path == null || path.contains("\\") || path.contains("/../")) {
                throw new IOException("Invalid FB3 path");
            }

            // Drops the leading slash added above: "/fb3/img/a.png" becomes "fb3/img/a.png".
            return path.startsWith("/")
                    ? path.substring(1)
                    : path;
        } catch (URISyntaxException exception) {
            throw new IOException("Invalid FB3 resource path", exception);
        }
    }

    /**
     * Maps a MathML element to HTML text and spans with umai-math-* classes, recursing through
     * renderChild and renderChildren with depth + 1. Unknown elements, including mi, mn and mo,
     * fall through to renderChildren, so their text is kept.
     */
    public static String mathmlToHtml(final int depth, final Element element) {
        // Past depth 64 a subtree renders as nothing instead of recursing further.
        if (depth > 64) return "";

        final String name = getLocalName(element);
        final org.jsoup.select.Elements children = element.children();

        switch (name) {
            // Annotations and markers produce no output; mprescripts is handled inside
            // mmultiscripts instead.
            case "annotation", "mprescripts", "none", "annotation-xml" -> {
                return "";
            }
            case "mspace" -> {
                return "&#160;";
            }
            case "mtable" -> {
                return wrapMathSpan("table", renderChildren(depth, element));
            }
            case "munder" -> {
                return wrapMathSpan("stack",
                        wrapMathSpan("base", renderChild(children, 0, depth))
                                + wrapMathSpan("lower", renderChild(children, 1, depth)));
            }
            case "munderover" -> {
                // Children are emitted upper, base, lower (children 2, 0, 1), so the over-script
                // comes first in the stacked markup.
                return wrapMathSpan("stack",
                        wrapMathSpan("upper", renderChild(children, 2, depth))
                                + wrapMathSpan("base", renderChild(children, 0, depth))
                                + wrapMathSpan("lower", renderChild(children, 1, depth)));
            }
            case "semantics" -> {
                return renderChild(children, 0, depth);
            }
            case "mlabeledtr", "mtr" -> {
                return wrapMathSpan("row", renderChildren(depth, element));
            }
            case "mtd" -> {
                return wrapMathSpan("cell", renderChildren(depth, element));
            }
            case "msub" -> {
                return renderChild(children, 0, depth)
                        + "<sub>" + renderChild(children, 1, depth) + "</sub>";
            }
            case "msup" -> {
                return renderChild(children, 0, depth)
                        + "<sup>" + renderChild(children, 1, depth) + "</sup>";
            }
            case "mfrac" -> {
                return wrapMathSpan("fraction",
                        wrapMathSpan("numerator", renderChild(children, 0, depth))
                                + wrapMathSpan("denominator", renderChild(children, 1, depth)));
            }
            case "mover" -> {
                return wrapMathSpan("stack",
                        wrapMathSpan("upper", renderChild(children, 1, depth))
                                + wrapMathSpan("base", renderChild(children, 0, depth)));
            }
            // The index (child 1) is emitted as a superscript before the radical sign, then the
            // radicand (child 0).
            case "mroot" -> {
                return "<sup>" + renderChild(children, 1, depth)
                        + "</sup>\u221A" + wrapMathSpan("radicand", renderChild(children, 0, depth));
            }
            case "msqrt" -> {
                return "\u221A" + wrapMathSpan("radicand", renderChildren(depth, element));
            }
            case "mmultiscripts" -> {
                String preSubsup = "", postSubsup = "";
                // scripts after <mprescripts/> go before the base
                boolean prescripts = false;
                // Child 0 is the base; the rest come in (sub, sup) pairs, with each pair placed
                // before the base once mprescripts has been seen. Example: X a b mprescripts c d
                // gives scripts(c,d) + X + scripts(a,b). An odd trailing child renders with an
                // empty sup, since renderChild returns "" past the end.
                for (int i = 1; i < children.size();) {
                    if (getLocalName(children.get(i)).equals("mprescripts")) {
                        i++;
                        prescripts = true;
                    } else {
                        final String sub = withScripts(
                                "",
                                renderChild(children, i, depth),
                                renderChild(children, i + 1, depth));
                        if (prescripts) {
                            preSubsup = preSubsup + sub;
                        } else {
                            postSubsup = postSubsup + sub;
                        }
                        i += 2;
                    }
                }
                return preSubsup + renderChild(children, 0, depth) + postSubsup;
            }
            case "mfenced" -> {
                // open and close default to parentheses and pass through Entities.escape, the same call used
                // on text nodes.
                final String open = element.hasAttr("open")
                        ? element.attr("open") : "(";
                final String close = element.hasAttr("close")
                        ? element.attr("close") : ")";
                return Entities.escape(open)
                        + renderChildren(depth, element)
                        + Entities.escape(close);
            }
            case "msubsup" -> {
                return withScripts(
                        renderChild(children, 0, depth),
                        renderChild(children, 1, depth),
                        renderChild(children, 2, depth));
            }
        }

        // Reached by every element not named above, and by the two case labels that fall out of
        // the switch without returning.
        return renderChildren(depth, element);
    }

    /**
     * Appends HTML for one FB3 node and recurses into its children with depth + 1. Text goes
     * through Entities.escape, image elements become inline SVG or data URIs, and every other element maps
     * to an HTML tag. Throws IOException past depth 128 or once the buffer grows too large.
     */
    public static void appendFb3Node(
            final DocumentReader reader, final ZipFile zip, final Node node, final HashMap<String, String> images,
            final StringBuilder html, final int depth) throws IOException {
        if (depth > 128) {
            throw new IOException("FB3 nesting limit exceeded");
        }

        // Text nodes are handled first; any node that is neither text nor an element adds nothing.
        if (node instanceof TextNode text) {
            html.append(Entities.escape(text.getWholeText()));
            return;
        }
        if (!(node instanceof Element el)) return;

        final String localName = DocumentReader.localName(el);
        // Images resolve only through the relationship map built by parseFb3Book; a src, or an
        // href when src is empty, missing from that map drops the image silently.
        if (localName.equals("img") || localName.equals("image")) {
            String src = DocumentReader.attrValue(el, "src");
            if (src.isEmpty()) src = DocumentReader.attrValue(el, "href");
            src = images.get(src);
            if (src == null) return;

            final byte[] data = reader.readEntry(zip, src);
            // The extension is taken after the last dot; a name without a dot yields the whole
            // name, which matches no known type, so nothing is appended.
            final String extension = src.substring(src.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (extension.equals("svg")) {
                // SVG is cleaned as text, parsed, sanitized again on the DOM and then serialized
                // inline, so no external file reference is left in the output.
                final var document = OfficeConverter.parseHtmlDoc(SvgSanitizer.stripSvgPrefixes(DocumentReader.decodeText(data)));
                SvgSanitizer.replaceSvgWithImages(document);

                html.append(document.body().html());
            } else if (java.util.List.of("png", "jpg", "jpeg", "gif", "webp", "bmp")
                    .contains(extension)) {
                // Raster images are embedded as base64 data URIs; "jpg" is written as the MIME
                // subtype "jpeg".
                html.append("<img src=\"data:image/")
                        .append(extension.equals("jpg") ? "jpeg" : extension)
                        .append(";base64,")
                        .append(Base64.getEncoder().encodeToString(data))
                        .append("\">");
            }
            return;
        }

        String tag = switch (localName) {
            case "emphasis" -> "em";
            case "strikethrough" -> "del";
            case "title" -> "h2";
            case "subtitle" -> "h3";
            case "epigraph", "cite" -> "blockquote";
            // An empty line emits only a break; yielding null ends the method, so any children are
            // skipped.
            case "empty-line" -> {
                html.append("<br>");
                yield null;
            }
            case "strong", "b", "i", "p", "u", "em", "li", "ol",
                 "td", "th", "tr", "ul", "sub", "sup", "code", "table" -> localName;
            default -> "div";
        };
        // Poem, stanza, v and verse all map to div through the default case, so the poem class is
        // the only mark that keeps them apart.
        if (tag == null) return;

        html.append('<').append(tag);
        if (java.util.List.of("poem", "stanza", "v", "verse").contains(localName)) {
            html.append(" class=\"poem\"");
        }
        if (tag.equals("td") || tag.equals("th")) {
            for (final String adjacentCellAttribute : new String[]{"colspan", "rowspan"}) {
                // Spans are copied only as a number from 1 to 999, which rules out zero, leading
                // zeros and quotes breaking out of the attribute.
                if (el.attr(adjacentCellAttribute).matches("[1-9][0-9]{0,2}")) {
                    html.append(' ').append(adjacentCellAttribute)
                            .append("=\"").append(el.attr(adjacentCellAttribute)).append('"');
                }
            }
        }
        html.append('>');
        for (final Node child : el.childNodes()) {
            appendFb3Node(reader, zip, child, images, html, depth + 1);
        }

        html.append("</").append(tag).append('>');

        // The size is checked after each element closes, so the buffer can pass the limit by one
        // element's output before the throw.
        if (html.length() > 50331648) {
            throw new IOException("FB3 output limit exceeded");
        }
    }

    /**
     * Never returns normally: Error and RuntimeException are rethrown unchanged and checked
     * throwables are wrapped in RuntimeException.
     */
    public static void rethrowUnchecked(Throwable th) {
        if (th instanceof Error) {
            throw (Error) th;
        }
        if (th instanceof RuntimeException) {
            throw (RuntimeException) th;
        }

        throw new RuntimeException(th);
    }

    /**
     * sup goes in the upper span before sub in the lower one, whatever order the arguments came
     * in.
     */
    public static String withScripts(String base, String sub, String sup) {
        return base + wrapMathSpan("scripts",
                wrapMathSpan("upper", sup) + wrapMathSpan("lower", sub));
    }

    /**
     * Reads until end of stream with no size cap and leaves closing the stream to the caller.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        copyStream(inputStream, out);
        return out.toByteArray();
    }

    /**
     * Formats value with up to 15 significant digits and no trailing zeros. It scales the binary
     * value by a power of ten, rounds the mantissa to 64 bits and then to 15 digits, and lays out
     * the digits in plain form or with a two-digit-or-longer E+/E- exponent.
     */
    /* Unused copy of POI's NumberToTextConverter.toText; not compiled.
    public static String doubleToString(double value) {
        long doubleToLongBits = Double.doubleToLongBits(value);
        boolean isNegative = doubleToLongBits < 0;

        if (isNegative) doubleToLongBits &= Long.MAX_VALUE;

        // After the sign bit is cleared, zero keeps its sign as "0" or "-0".
        if (doubleToLongBits == 0) return isNegative ? "-0" : "0";

        m4.i_2 dB = new m4.i_2(doubleToLongBits);

        // Values whose binary exponent is below -1022 print as zero of the same sign.
        if (dB.b < -1022) return isNegative ? "-0" : "0";
        if (dB.b == 1024) {
            if (doubleToLongBits == -276939487313920L) return "3.484840871308E+308";

            isNegative = false;
        }

        BigDecimal decimalConstant = m4.m_2.d;

        // scale the binary value by a power of ten so that about 15 decimal digits remain
        int decimalExponent;
        // For binary exponents 46 to 49 no decimal scaling is done; otherwise decimalExponent is
        // derived from the binary exponent by a fixed-point product and shift.
        if (dB.b <= 49 && dB.b >= 46) {
            decimalExponent = 0;
        } else {
            decimalExponent = -((15728640 - 315653 * dB.b) >> 20);
        }
        m4.l_2 number = new m4.l_2();
        number.a = dB.a;
        number.b = dB.b;
        if (decimalExponent != 0) {
            number.b(-decimalExponent);
        }
        // The bit position is moved into the 47–48 window: 44–46 call number.b(1) and lower
        // decimalExponent, 49–50 call number.b(-1) and raise it. At 46 and 49 the mantissa is
        // first compared against m4.l_2.c or m4.l_2.d shifted to its width, and any other window
        // throws.
        switch (number.a.bitLength() + number.b - 64) {
            case 46:
                {
                    int shift = number.a.bitLength() - 64;
                    if (number.a.compareTo(m4.l_2.c.shiftLeft(shift)) > 0) {
                        break;
                    }
                }
                // falls through
            case 44:
            case 45:
                number.b(1);
                decimalExponent--;
                break;
            case 47:
            case 48:
                break;
            case 49:
                {
                    int shift = number.a.bitLength() - 64;
                    if (number.a.compareTo(m4.l_2.d.shiftLeft(shift)) < 0) {
                        break;
                    }
                }
                // falls through
            case 50:
                number.b(-1);
                decimalExponent++;
                break;
            default:
                throw new IllegalStateException("Bad binary exp " + (number.a.bitLength() + number.b - 64) + ".");
        }

        // round the mantissa down to 64 bits
        int bitLength = number.a.bitLength();
        // Trims the mantissa to 64 bits, dropping a large excess in whole 32-bit steps first and
        // then rounding the rest by adding the entry at m4.j_2.a[excess]; when the add carries
        // into a new bit, one more bit is dropped.
        int excess = bitLength - 64;
        if (excess != 0) {
            if (excess < 0) {
                throw new IllegalStateException("Not enough precision");
            }
            number.b += excess;
            if (excess > 32) {
                int dropped = (bitLength - 65) & 0xffffe0;
                number.a = number.a.shiftRight(dropped);
                excess -= dropped;
                bitLength -= dropped;
            }
            if (excess < 1) {
                throw new IllegalStateException();
            }
            BigInteger rounded = number.a;
            if (excess < 1) {
                BigInteger[] halves = m4.j_2.a;
            } else {
                rounded = rounded.add(m4.j_2.a[excess]);
            }
            number.a = rounded;
            if (rounded.bitLength() > bitLength) {
                excess++;
                number.b++;
            }
            number.a = number.a.shiftRight(excess);
        }

        int shift = number.b - 39;
        int fraction = (number.a.intValue() << shift) & 0xffff80;
        long significand = number.a.shiftRight(63 - number.b).longValue();
        Object decimalReference = m4.m_2.d;
        StringBuilder builder = new StringBuilder(21);
        if (isNegative) {
            builder.append('-');
        }
        // When the discarded fraction bits reach the threshold, the significand rounds up by one.
        if (fraction >= 8388608) {
            significand += 1L;
        }
        m4.m_2 decimal;
        // A significand that reached 16 digits is cut to 15, and the decimal exponent rises by one
        // to keep the value.
        if (significand < 1000000000000000L) {
            decimal = new m4.m_2(significand, 0, decimalExponent);
        } else {
            long reduced = significand / 10L;
            decimal = new m4.m_2(reduced, 0, decimalExponent + 1);
        }

        int baseExponent = decimal.a;
        int exponent = baseExponent + 14;
        int abs = Math.abs(exponent);
        long digitsValue = decimal.b;
        String digits;
        // For exponents beyond ±98 the last digit is rounded by adding 5 and zeroing it; a carry
        // into a 16th digit raises the exponent by one.
        if (abs > 98) {
            StringBuilder rounding = new StringBuilder(24);
            rounding.append(digitsValue + 5L);
            rounding.setCharAt(rounding.length() - 1, '0');
            digits = rounding.toString();
            if (digits.length() == 16) {
                exponent = baseExponent + 15;
            }
        } else {
            digits = Long.toString(digitsValue);
        }

        int last = digits.length() - 1;
        // Trailing zeros are trimmed, so count is the number of significant digits; the formatting
        // below treats exponent as the power of ten of digits' first char.
        while (digits.charAt(last) == '0') {
            if (--last < 0) {
                throw new IllegalStateException("No non-zero digits found");
            }
        }
        int count = last + 1;

        // Example 0.001: digits "1000…", exponent -3, count 1; 3 + 1 + 1 does not exceed 20, so it
        // prints "0." then two zeros then "1", giving "0.001".
        if (exponent < 0) {
            int negated = -exponent;
            int zeros = negated - 1;
            // Plain form would pass 20 chars, so scientific form is used. Example: digits "12",
            // exponent -25 gives "1.2E-25", and exponent -5 with many digits would give "E-05".
            if (negated + 1 + count > 20) {
                builder.append(digits.charAt(0));
                if (count > 1) {
                    builder.append('.');
                    builder.append(digits.subSequence(1, count));
                }
                builder.append("E-");
                if (negated < 10) {
                    builder.append('0');
                    builder.append((char) (negated + 48));
                } else {
                    builder.append(negated);
                }
            } else {
                builder.append("0.");
                for (; zeros > 0; zeros--) {
                    builder.append('0');
                }
                builder.append(digits.subSequence(0, count));
            }
        } else if (exponent > 19) {
            builder.append(digits.charAt(0));
            if (count > 1) {
                builder.append('.');
                builder.append(digits.subSequence(1, count));
            }
            builder.append("E+");
            if (exponent < 10) {
                builder.append('0');
                builder.append((char) (exponent + 48));
            } else {
                builder.append(exponent);
            }
        } else {
            // Example 1234.5: digits "12345", exponent 3, fractionDigits 1, so it prints "1234" +
            // "." + "5". With 1200 the value of fractionDigits is -2, so "12" is padded with two
            // zeros.
            int fractionDigits = count - exponent - 1;
            if (fractionDigits > 0) {
                int integerDigits = exponent + 1;
                builder.append(digits.subSequence(0, integerDigits));
                builder.append('.');
                builder.append(digits.subSequence(integerDigits, count));
            } else {
                builder.append(digits.subSequence(0, count));
                for (int zeros = -fractionDigits; zeros > 0; zeros--) {
                    builder.append('0');
                }
            }
        }

        return builder.toString();
    }
    */

    /**
     * Every math span carries the class "umai-math-" plus type; content is inserted as is.
     */
    public static String wrapMathSpan(String type, String content) {
        return "<span class=\"umai-math-" + type + "\">" + content + "</span>";
    }

    /**
     * Fills the buffer least significant byte first, then writes it from the last slot back, so
     * the highest of the noOfBytes bytes goes out first. Example: value 0x0102 with 2 bytes writes
     * 0x01 then 0x02; bytes above noOfBytes are dropped.
     */
    public static void writeBigEndian(OutputStream out, long value, int noOfBytes) throws IOException {
        byte[] buffer = new byte[noOfBytes];

        long v = value;
        for (int i = 0; i < noOfBytes; i++) {
            buffer[i] = (byte) (v & 255);
            v >>= 8;
        }
        for (int i = 0; i < noOfBytes; i++) {
            out.write(buffer[noOfBytes - i - 1]);
        }
    }

    /**
     * Returns the paths from getFilePaths that exist and are readable, in their given order; a
     * path whose check raises SecurityException is skipped rather than failing the whole list.
     */
    @Override
    public ArrayList<File> find() {
        final java.util.ArrayList<File> candidates = new java.util.ArrayList<>();

        for (String path : getFilePaths()) {
            File candidate = new File(path);

            try {
                if (candidate.exists() && candidate.canRead()) {
                    candidates.add(candidate);
                }
            } catch (SecurityException ignored) {
            }
        }

        return candidates;
    }

    /**
     * Returns the first Override whose ContentType is the FB3 body type, resolved from the package
     * root, or null when the types file is absent or has no such entry.
     */
    public static String findFb3BodyPath(final DocumentReader reader, final ZipFile zip)
            throws IOException {
        if (zip.getEntry("[Content_Types].xml") != null) {
            for (Element override : DocumentReader.childrenNamed(
                    DocumentReader.parseXml(reader.readEntry(zip, "[Content_Types].xml")), "Override")
            ) {
                if(DocumentReader.attrValue(override, "ContentType").equals("application/fb3-body+xml")) {
                    return resolveFb3Path("", DocumentReader.attrValue(override, "PartName"));
                }
            }
        }

        return null;
    }

    /**
     * Bounds are checked before order, so (2, 5, 4) throws IndexOutOfBoundsException and (3, 2, 4)
     * throws IllegalArgumentException; fromIndex equal to toIndex is allowed.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) throw new IndexOutOfBoundsException(
                "fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
    }
    /**
     * A missing child renders as an empty string, so short or malformed MathML never throws here.
     */
    public static String renderChild(org.jsoup.select.Elements children, int index, int depth) {
        return index < children.size()
                ? mathmlToHtml(depth + 1, children.get(index))
                : "";
    }
    /**
     * Element children recurse with depth + 1 and text children pass through Entities.escape; other node
     * kinds are skipped.
     */
    public static String renderChildren(int depth, Element element) {
        final StringBuilder out = new StringBuilder();

        for (Node node : element.childNodes()) {
            if (node instanceof Element) {
                out.append(mathmlToHtml(depth + 1, (Element) node));
            } else if (node instanceof TextNode) {
                out.append(Entities.escape(((TextNode) node).getWholeText()));
            }
        }

        return out.toString();
    }

    /**
     * Closes closeable and returns the exception to keep: a thrownException passed in always wins,
     * and a close failure is logged and returned only when none was given.
     */
    public static IOException closeWithLog(Closeable closeable, String name, IOException thrownException) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w("PdfBox-Android", "Error closing ".concat(name), e);

            if (thrownException == null) {
                thrownException = e;
            }
        }

        return thrownException;
    }

    /**
     * Null is allowed; an IOException from close is dropped, while runtime exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (IOException ex) {
            /* Ignore IOException on close */
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is flushed or closed.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
       byte[] array = new byte[4096];

       int n;
       while (-1 != (n = inputStream.read(array))) {
          outputStream.write(array, 0, n);
       }
    }

    /**
     * Picks a wrapper from the type string read through action.x(g0.j_2.j3): GoTo gets a1.c_2, URI
     * gets a1.d_2 and the other listed types a1.b_2. Null input or an unlisted type returns null.
     */
    /* Unused copy of pdfbox-android's PDActionFactory.createAction; not compiled.
    public static a1.a_2 createAction(final g0.d_2 action) {
        if(action != null) {
            final String type = action.x(g0.j_2.j3);

            if("JavaScript".equals(type)) return new a1.b_2(action);
            if("GoTo".equals(type)) return new a1.c_2(action);
            if("Launch".equals(type)) return new a1.b_2(action);
            if("GoToR".equals(type)) return new a1.b_2(action);
            if("URI".equals(type)) return new a1.d_2(action);
            if("Named".equals(type)) return new a1.b_2(action);
            if("Sound".equals(type)) return new a1.b_2(action);
            if("Movie".equals(type)) return new a1.b_2(action);
            if("ImportData".equals(type)) return new a1.b_2(action);
            if("ResetForm".equals(type)) return new a1.b_2(action);
            if("Hide".equals(type)) return new a1.b_2(action);
            if("SubmitForm".equals(type)) return new a1.b_2(action);
            if("Thread".equals(type)) return new a1.b_2(action);
            if("GoToE".equals(type)) return new a1.b_2(action);
        }

        return null;
    }
    */

    /**
     * Bit 1 selects the form of the upper 30 bits, sign-extended by the shift: set means a plain
     * integer, clear means the high bits of a double. Bit 0 then divides by 100. Example: 103 = 25
     * << 2 | 3 gives 25 / 100 = 0.25, and 30 = 7 << 2 | 2 gives 7.0.
     */
    public static double decodeFixedPoint(int value) {
        long number = (long) value >> 2;
        double longBitsToDouble = (value & 2) == 2 ? number : Double.longBitsToDouble(number << 34);

        return (value & 1) == 1 ? longBitsToDouble / 100.0 : longBitsToDouble;
    }

    /**
     * Sums one byte per value plus 8 for each null, Boolean, Double or f4.a_2, and b0.a of the
     * string for anything else; any other kind of value must be a String or the cast throws.
     * Example: [null, 1.0] gives 2 + 8 + 8 = 18.
     */
    /* Unused copy of POI's ConstantValueParser.getEncodedSize; not compiled.
    public static int sizeOfValues(Object[] values) {
        int sum = values.length;

        for (Object obj : values) {
            int size = 8;
            if (obj != null) {
                Class<?> type = obj.getClass();
                if (type != Boolean.class && type != Double.class && type != f4.a_2.class) {
                    size = b0.a((String) obj);
                }
            }
            sum += size;
        }

        return sum;
    }
    */

    /**
     * The checked NoSuchAlgorithmException is rethrown as a RuntimeException, so callers need no
     * try block.
     */
    public static MessageDigest newMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: 0x41 gives "uni0041", and 0x1F600 keeps all five digits as "uni1F600".
     */
    public static String unicodeGlyphName(int cid) {
        // uniXXXX name, padded to at least four hex digits
        String hex = Integer.toString(cid, 16).toUpperCase(Locale.US);

        return switch (hex.length()) {
            case 1 -> "uni000" + hex;
            case 2 -> "uni00" + hex;
            case 3 -> "uni0" + hex;
            default -> "uni" + hex;
        };
    }

    public abstract void putBuffer(ByteBuffer buffer);

    public abstract void update(int first, int second);

    public abstract ByteBuffer readBuffer(int length) throws IOException;

    public abstract ByteBuffer getBuffer(int index);

    public abstract int getCount();

    /* Unused copy of an unidentified library's load() signature; not compiled.
    public abstract d3.e_2 load() throws IOException;
    */

    public abstract int readValue() throws IOException;

    public abstract int mapValue(int value);

    /**
     * Supplies the candidate paths that find() filters down to readable files.
     */
    public abstract String[] getFilePaths();

}
