/*
 * Gathers static helpers for the reader. They cover PDF stream and form-field handling, code page
 * names, property set headers, Markdown-to-HTML rendering, page text search, theme colours and
 * sheet reference text. It also serves as an abstract tree visitor whose default behaviour walks
 * child nodes. The theme helpers share one state, the "reader" preferences, which isDarkTheme
 * reads so every colour getter follows the same mode. renderMarkdown needs a fixed order:
 * configure the parser, feed lines, run the inline pass, register renderers, render, then
 * post-process the HTML into a book section.
 */
package app.markdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import binding.EntryBinder;
import app.reader.BookSection;
import app.reader.DocumentReader;
import app.reader.SearchContinuation;
import app.reader.SearchResult;

import org.commonmark.renderer.html.DefaultUrlSanitizer;
import org.commonmark.renderer.html.HtmlRenderer;

/* Unused copy of POI's, pdfbox-android's and commonmark's imports for the fenced copies below; not compiled.
import f2.s_2;

import g0.j_2;

import h0.l_2;
*/

import org.jsoup.nodes.TextNode;

import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.commonmark.parser.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.sellevex.pdf.DocumentSession;

/* Unused copy of POI's, pdfbox-android's and commonmark's imports for the fenced copies below; not compiled.
import l0.h_2;

import l2.m_2;
import l2.o;
import l2.r_2;

import n4.v_2;

import r.c0_2;

import v2.b2_2;
import v2.c6;
import v2.e7;
import v2.h3_2;
import v2.j3_2;
import v2.p_2;
import v2.z5;
*/

import org.commonmark.Extension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;

/**
 * Being abstract, instances exist only through subclasses, which must supply the four abstract
 * visit/finish methods; every static helper is usable without an instance.
 */
public abstract class MarkdownPdfUtils {

    public static boolean initialized = false;
    public static DocumentReader fontCache;


    /**
     * Returns the given stream unchanged unless the parameter dictionary asks for a predictor
     * above 1; otherwise it wraps it in l_2 built from four values read from decodeParams, with
     * defaults 1, 8 and 1 for the last three.
     */
    /* Unused copy of pdfbox-android's Predictor.wrapPredictor; not compiled.
    public static OutputStream wrapWithPredictor(OutputStream output, g0.d_2 decodeParams)
    {
        int predictor = decodeParams.u(j_2.S2, null, -1);
        // A missing predictor key yields the default -1, so 0, 1 or absent all leave the stream
        // unwrapped.
        if (predictor > 1)
        {
            final int colorComps = decodeParams.u(j_2.e0, null, 1);
            final int bitsPerPixel = decodeParams.u(j_2.H, null, 8);
            final int columns = decodeParams.u(j_2.g0, null, 1);
            // Caps the component count at 32, so a value of 40 is passed on as 32 while 3 passes
            // unchanged.
            int colors = Math.min(colorComps, 32);

            output = new l_2(output, predictor, colors, bitsPerPixel, columns);
        }
        return output;
    }
    */

    /**
     * True only when cur directly follows prev without crossing into a new high byte (bits 8 to
     * 15): 0x4120 and 0x4121 pass, while 0x41FF and 0x4200 fail because their high bytes are 0x41
     * and 0x42.
     */
    public static boolean isAdjacentCodepoint(int prev, int cur) {
        return prev + 1 == cur
                && ((prev >> 8) & 0xFF) == ((cur >> 8) & 0xFF)
                && ((prev & 0xFF) < (cur & 0xFF));
    }


    /**
     * Maps a Windows code page number to a Java charset name, with several numbers sharing one
     * name (1252 and 32769, 10000 and 32768, 50220 to 50222).
     */
    public static String codepageToCharset(final int codepage) throws UnsupportedEncodingException {
        switch (codepage) {
            case 1200: return "UTF-16LE";
            case 1201: return "UTF-16BE";


            case 1252:
            case 32769: return "windows-1252";
            case 1250: return "windows-1250";
            case 1251: return "windows-1251";
            case 1253: return "windows-1253";
            case 1254: return "windows-1254";
            case 1255: return "windows-1255";
            case 1256: return "windows-1256";
            case 1257: return "windows-1257";
            case 1258: return "windows-1258";
            case 28591: return "ISO-8859-1";
            case 28592: return "ISO-8859-2";
            case 28593: return "ISO-8859-3";
            case 28594: return "ISO-8859-4";
            case 28595: return "ISO-8859-5";
            case 28596: return "ISO-8859-6";
            case 28597: return "ISO-8859-7";
            case 28598: return "ISO-8859-8";
            case 28599: return "ISO-8859-9";
            case 10029: return "MacCentralEurope";
            case 10079: return "MacIceland";
            case 10081: return "MacTurkish";
            case 10082: return "MacCroatian";
            case 10000:
            case 32768: return "MacRoman";
            case 10004: return "MacArabic";
            case 10005: return "MacHebrew";
            case 10006: return "MacGreek";
            case 10007: return "MacCyrillic";
            case 10008: return "EUC_CN";
            case 10010: return "MacRomania";
            case 10017: return "MacUkraine";
            case 10021: return "MacThai";
            case 54936: return "GB18030";
            case 51932: return "EUC-JP";
            case 50225: return "ISO-2022-KR";
            case 50220:
            case 50221:
            case 50222: return "ISO-2022-JP";
            case 10003: return "EUC-KR";
            case 51949: return "EUC-KR";
            case 936: return "GBK";
            case 52936: return "GB2312";
            case 10002: return "Big5";
            case 20866: return "KOI8-R";
            case 1361: return "johab";
            case 932:
            case 10001: return "SJIS";
            case 37: return "cp037";
            case 65001: return "UTF-8";
            case 20127: return "US-ASCII";
            case 65000: return "US-ASCII";
            case 949: return "ms949";
            default:
                // the encoding for the specified codepage wasn't found
                if (codepage <= 0) {
                    throw new UnsupportedEncodingException("Codepage number may not be " + codepage);
                }

                // try a decoder for code page "CP###"
                return "cp" + codepage;
        }

    }


    /**
     * Reads the property set header from the stream and returns the property set
     * matching its class id. The stream is reset to its start before the property set is created.
     *
     * @param is the stream to be read; it must support marking
     *
     * @return the matching property set, otherwise a generic one
     *
     * @throws IOException if the stream cannot be read
     * @throws m_2 if the header is not a valid property set header
     */

    /* Unused copy of POI's PropertySetFactory.create; not compiled.
    public static o openPropertySet(v3.c_2 is)
            throws IOException, m_2
    {
        // mark position in the InputStream so that we can jump back to the start
        is.mark(45);

        // read the PropertySet header from the start of the marked InputStream
        v_2 psis = new v_2(is);

        // Reads the header fields in stream order; the value from the k() call after format is
        // read and dropped, then the 16 class id bytes are filled before the section count.
        int byteOrder = psis.e();
        int format = psis.e();
        psis.k();
        byte[] classIdBytes = new byte[16];
        psis.readFully(classIdBytes, 0, classIdBytes.length);
        int sectionCount = (int) psis.k();

        // A header is accepted only with byte order 65534, format 0 and a non-negative section
        // count; anything else throws m_2 carrying the three values.
        if (   byteOrder != 65534
                || format    != 0
                || sectionCount < 0)
        {
            throw new m_2("ByteOrder: " + byteOrder
                    + ", format: " + format
                    + ", sectionCount: " + sectionCount);
        }

        // With at least one section, the same buffer is overwritten by the next 16 bytes, so the
        // class id compared below comes from there and not from the header.
        if (sectionCount > 0) {
            // determine the class of the PropertySet
            psis.readFully(classIdBytes, 0, classIdBytes.length);
        }

        // return the stream to the start
        is.reset();

        l2.a_2 classId = new l2.a_2(0, classIdBytes);

        // try to build the specific PropertySet from the ClassId if possible
        if (   sectionCount > 0
                && o.b(classId, r_2.f))
        {
            return new r_2(is);
        }
        else if (   sectionCount > 0
                && o.b(classId, l2.g_2.f))
        {
            return new l2.g_2(is);
        }
        else
        {
            // Use the default PropertySet for all other types of properties
            return new o(is);
        }
    }
    */


    /**
     * Builds a field object for a dictionary. A dictionary whose N1 array holds any dictionary
     * with a C3 entry always becomes f1.j_2; otherwise the inherited type string and flag bits
     * choose the class. Returns null for unknown or missing types.
     */
    /* Unused copy of pdfbox-android's PDFieldFactory.createField; not compiled.
    public static f1.g_2 createFormField(f1.b_2 acroForm,
                                         g0.d_2 widget,
                                         f1.j_2 parent)
    {
        f1.g_2 field = null;

        // Only dictionary elements count here; an empty or absent N1 array falls through to the
        // type-based choice.
        if (widget.d.containsKey(j_2.N1))
        {
            g0.a_2 kids = (g0.a_2) widget.o(j_2.N1);
            if (kids != null && kids.c.size() > 0) {
                for(int i = 0; i < kids.c.size(); i++) {
                    g0.b_2 kidObj = kids.m(i);
                    if (kidObj instanceof g0.d_2 && ((g0.d_2) kidObj).y(j_2.C3) != null) {
                        return new f1.j_2(acroForm, widget, parent);
                    }
                }
            }
        }

        // The type is looked up through parents too, so a child with no own type takes its
        // ancestor's.
        String formType = getFieldType(widget);
        if ("Ch".equals(formType))
        {
            int flags = widget.u(j_2.X0, null, 0);
            // Bit 0x20000 of the flags picks f1.e_2; without it a "Ch" field becomes i_2.
            if ((flags & 0x20000) != 0)
            {
                field = new f1.e_2(acroForm, widget, parent);
            }
            else
            {
                field = new i_2(acroForm, widget, parent);
            }
        }
        else if ("Tx".equals(formType))
        {
            field = new f1.m_2(acroForm, widget, parent);
        }
        else if ("Sig".equals(formType))
        {
            field = new k_2(acroForm, widget, parent);
        }
        else if ("Btn".equals(formType))
        {
            int flags = widget.u(j_2.X0, null, 0);
            // Bit 0x8000 is tested before 0x10000, so flags holding both give kind 2; neither bit
            // gives kind 0.
            if ((flags & 0x8000) != 0)
            {
                field = new f1.c_2(acroForm, widget, parent, 2);
            }
            else if ((flags & 0x10000) != 0)
            {
                field = new f1.c_2(acroForm, widget, parent, 1);
            }
            else
            {
                field = new f1.c_2(acroForm, widget, parent, 0);
            }
        }
        // Stays null when the type is none of "Ch", "Tx", "Sig" or "Btn", including when no
        // ancestor defines it.
        return field;
    }       //createFormField
    */


    /**
     * Looks up a group from the function's d value narrowed to short; when that group's e flag is
     * false it swaps in UNKNOWN, and the chosen group's handler d produces the result.
     */
    /* Unused copy of POI's RecordFactory.createSingleRecord; not compiled.
    public static z5 decodeFunction(c6 function)
    {
        j3_2 group = j3_2.a((short)function.d);

        // if there isn't a known group, use the default one
        if (!group.e)
        {
            group = j3_2.UNKNOWN;
        }

        return group.d.a(function);
    }
    */

    /**
     * Each colour getter picks one of two fixed hex values by isDarkTheme, so all of them switch
     * together when the stored theme mode or system night mode changes.
     */
    public static int getSecondaryTextColor(Context context) {
        return Color.parseColor(isDarkTheme(context) ? "#b6beb7" : "#676f69");
    }

    public static int getBackgroundColor(Context context) {
        return Color.parseColor(isDarkTheme(context) ? "#202421" : "#f8f8f4");
    }

    public static int getTextColor(Context context) {
        return Color.parseColor(isDarkTheme(context) ? "#eeeeea" : "#232a25");
    }

    /**
     * Converts Markdown text to HTML and appends it to the reader as one section titled
     * "Markdown". The steps are: configure block, inline and delimiter parsers, parse the text
     * line by line, run the inline pass over every block, then render to HTML. Afterwards, list
     * items starting with "[ ]" or "[x]" are rewritten as task items.
     */
    public static void renderMarkdown(DocumentReader reader, String markdown) {
        final List<Extension> extensions = Arrays.asList(TablesExtension.create(), StrikethroughExtension.create());
        final Node doc = Parser.builder().extensions(extensions).build().parse(markdown);
        // raw HTML is escaped and URLs keep only the listed schemes
        final String html = HtmlRenderer.builder().extensions(extensions).escapeHtml(true).sanitizeUrls(true)
                .urlSanitizer(new DefaultUrlSanitizer(Arrays.asList("http", "https", "mailto", "data")))
                .build().render(doc);

        /* Inlined copy of commonmark's Parser.parse and HtmlRenderer.render, replaced by the call above; not compiled.
        final List<o4.a_2> extensions =
                Arrays.asList(new p4.b_2(1), new p4.b_2(0));

        // parser setup
        y4.a_2 builder = new y4.a_2();
        Objects.requireNonNull(extensions, "extensions must not be null");
        // Extension kind 0 adds a q4.a_2 to builder.c (later the custom delimiter list); any other
        // kind adds s4.a_2(0) to builder.a (later the block factory list).
        for (o4.a_2 extension : extensions) {
            if (extension instanceof p4.b_2) {
                switch (((p4.b_2) extension).a) {
                    case 0:
                        builder.c.add(new q4.a_2());
                        break;
                    default:
                        builder.a.add(new s4.a_2(0));
                        break;
                }
            }
        }

        // Block factories are the extension ones first, then one factory per class in builder.g
        // taken from t4.h_2.x, keeping the set's insertion order.
        ArrayList blockParserFactories = new ArrayList<>(builder.a);
        for (Class blockType : (LinkedHashSet<Class>) builder.g) {
            blockParserFactories.add((s4.a_2) t4.h_2.x.get(blockType));
        }
        h3_2 parserConfig = new h3_2(18);
        new HashMap<>();
        new IdentityHashMap<>();
        ArrayList inlineFactories = builder.b;
        // The five built-in u4.b_2 parsers are appended after any builder-supplied inline parsers,
        // in the order 1, 2, 3, 0, 4.
        ArrayList inlineContentParsers = new ArrayList<>(inlineFactories);
        inlineContentParsers.add(new u4.b_2(1));
        inlineContentParsers.add(new u4.b_2(2));
        inlineContentParsers.add(new u4.b_2(3));
        inlineContentParsers.add(new u4.b_2(0));
        inlineContentParsers.add(new u4.b_2(4));
        HashMap delimiterProcessors = new HashMap<>();
        // The '*' and '_' processors are registered before the custom delimiters, so both end up
        // in the same map keyed by character.
        t4.o.b(Collections.unmodifiableList(Arrays.asList(new u4.a_2('*'), new u4.a_2('_'))),
                delimiterProcessors);
        ArrayList customDelimiters = builder.c;
        t4.o.b(customDelimiters, delimiterProcessors);
        ArrayList additionalParsers = builder.d;
        new ArrayList<>(additionalParsers).add(new u4.f_2());

        // '!' (33) is always marked besides the builder's marker characters.
        BitSet specialCharacters = new BitSet();
        Set markers = builder.f;
        for (Character ch : (Set<Character>) markers) {
            specialCharacters.set(ch.charValue());
        }
        specialCharacters.set(33);
        // inlineTriggers starts as a copy so the extra delimiter, parser, bracket, '!' and newline
        // characters do not leak into specialCharacters.
        BitSet inlineTriggers = (BitSet) specialCharacters.clone();
        for (Character ch : (Set<Character>) delimiterProcessors.keySet()) {
            inlineTriggers.set(ch.charValue());
        }
        for (Object parser : inlineContentParsers) {
            for (Character ch : (Set<Character>) ((u4.b_2) parser).a()) {
                inlineTriggers.set(ch.charValue());
            }
        }
        inlineTriggers.set(91);
        inlineTriggers.set(93);
        inlineTriggers.set(33);
        inlineTriggers.set(10);

        // renderer setup
        d5.d_2 rendererOptions = new d5.d_2();
        rendererOptions.a = false;
        rendererOptions.b = false;
        // the schemes kept in URL attributes
        List schemes = Collections.unmodifiableList(Arrays.asList("http", "https", "mailto", "data"));
        // Only the four listed schemes are placed in the policy's set.
        d3.e_2 urlPolicy = new d3.e_2(3, false);
        urlPolicy.c = new HashSet<>(schemes);
        rendererOptions.c = urlPolicy;
        rendererOptions.d = new ArrayList<>();
        rendererOptions.e = new ArrayList<>();

        // Mirrors the parser loop: kind 0 adds renderer factory 1, any other kind adds factory 2,
        // so the list here becomes [2, 1] for the extensions above.
        for (o4.a_2 ext : extensions) {
            if (ext instanceof p4.b_2) {
                switch (((p4.b_2) ext).a) {
                    case 0:
                        rendererOptions.e.add(new d5.c_2(1));
                        break;
                    default:
                        rendererOptions.e.add(new d5.c_2(2));
                        break;
                }
            }
        }

        // Both flags are set to true only after the factories are collected, and the copy below
        // takes these final values.
        rendererOptions.a = true;
        rendererOptions.b = true;

        // Copies the options into a fresh object whose factory list gets one extra slot, so
        // appending factory 0 does not alter rendererOptions.e.
        d5.d_2 renderOptions = new d5.d_2();
        renderOptions.a = rendererOptions.a;
        renderOptions.b = rendererOptions.b;
        renderOptions.c = rendererOptions.c;
        renderOptions.d = new ArrayList<>(rendererOptions.d);
        ArrayList configuredRenderers = rendererOptions.e;
        ArrayList rendererFactories = new ArrayList<>(configuredRenderers.size() + 1);
        renderOptions.e = rendererFactories;
        rendererFactories.addAll(configuredRenderers);
        // The core renderer factory (kind 0) is always added last, after the extension factories.
        rendererFactories.add(new d5.c_2(0));

        // parse the input line by line; "\r\n" counts as one line break
        Objects.requireNonNull(markdown, "input must not be null");
        t4.h_2 documentParser = new t4.h_2(blockParserFactories, parserConfig, inlineFactories, customDelimiters,
                additionalParsers, markers, builder.h, builder.i, builder.j);
        // Each line is passed without its terminator along with the offset where it starts in the
        // input.
        int lineStart = 0;
        while (true) {
            int lineBreak = -1;
            for (int pos = lineStart; pos < markdown.length(); pos++) {
                char ch = markdown.charAt(pos);
                if (ch == '\n' || ch == '\r') {
                    lineBreak = pos;
                    break;
                }
            }
            if (lineBreak == -1) {
                break;
            }
            documentParser.h(markdown.substring(lineStart, lineBreak), lineStart);
            lineStart = lineBreak + 1;
            // A "\r" directly followed by "\n" is skipped as one break: for "a\r\nb" the first
            // line is "a", lineStart moves from 2 to 3, and "b" is then fed at offset 3.
            if (lineStart < markdown.length() && markdown.charAt(lineBreak) == '\r'
                    && markdown.charAt(lineStart) == '\n') {
                lineStart = lineBreak + 2;
            }
        }
        // Feeds the text after the last break; input ending in a break, such as "a\n", leaves
        // lineStart equal to the length and feeds nothing more, and empty input feeds no line at
        // all.
        if (!markdown.isEmpty() && (lineStart == 0 || lineStart < markdown.length())) {
            documentParser.h(markdown.substring(lineStart), lineStart);
        }
        // Called once with the current size of documentParser.u after the last line, before the
        // inline pass reads the parser's fields.
        documentParser.e(documentParser.u.size());

        t4.l_2 inlineContext = new t4.l_2(documentParser.l, documentParser.m, documentParser.n,
                documentParser.o, documentParser.r_3, documentParser.t);
        t4.o inlineParser = new t4.o(inlineContext);
        // Every block parser collected during line parsing receives the same inline parser, which
        // is built from the definitions gathered by the parser.
        for (Object blockParser : documentParser.v) {
            ((a5.a_2) blockParser).i(inlineParser);
        }
        x4.g_2 doc = (x4.g_2) documentParser.s.b;
        // no post-processor type remains available, so any configured entry fails the cast
        Iterator postProcessors = builder.e.iterator();
        if (postProcessors.hasNext()) {
            postProcessors.next();
            throw new ClassCastException();
        }

        // Serialize to HTML
        StringBuilder html = new StringBuilder();
        d5.e_2 htmlWriter = new d5.e_2(html);
        b.w_2 renderContext = new b.w_2();
        renderContext.d = renderOptions;
        renderContext.c = new s_2();
        renderContext.a = htmlWriter;
        ArrayList attributeProviders = renderOptions.d;
        renderContext.b = new ArrayList<>(attributeProviders.size());
        // likewise no attribute provider type remains available
        Iterator providers = attributeProviders.iterator();
        if (providers.hasNext()) {
            providers.next();
            throw new ClassCastException();
        }
        // Factory kind 0 yields d5.b_2, kind 1 yields q4.b_2 mode 0, any other kind yields q4.b_2
        // mode 1, so registration order here is q4 mode 1, q4 mode 0, then d5.b_2.
        for (Object factory : renderOptions.e) {
            c5.a_2 nodeRenderer;
            switch (((d5.c_2) factory).a) {
                case 0:
                    nodeRenderer = new d5.b_2(renderContext);
                    break;
                case 1:
                    nodeRenderer = new q4.b_2(renderContext, 0);
                    break;
                default:
                    nodeRenderer = new q4.b_2(renderContext, 1);
                    break;
            }
            ((s_2) renderContext.c).b(nodeRenderer);
        }
        // The renderer registry's d and c calls are made on the document before and after the
        // context's own c call, and this order is kept.
        s_2 nodeRenderers = (s_2) renderContext.c;
        nodeRenderers.d(doc);
        renderContext.c(doc);
        nodeRenderers.c(doc);
        */

        // Parses the produced HTML into a node tree so the task-item pass can edit elements before
        // serialising.
        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parseBodyFragment(html);

        // turn list items starting with "[ ]" or "[x]" into task items
        ArrayList items = document.select("li");
        for (Object obj : items) {
            org.jsoup.nodes.Element li = (org.jsoup.nodes.Element) obj;
            // When the item's first child element is a "p", its text is examined; otherwise the li
            // itself is, which covers tight list items with no paragraph wrapper.
            org.jsoup.nodes.Element p = li.childrenSize() > 0 &&
                            li.firstElementChild().tagName().equals("p")
                            ? li.firstElementChild()
                            : li;
            if (p.childNodeSize() > 0 && p.childNode(0) instanceof TextNode) {
                TextNode tn = (TextNode) p.childNode(0);
                String txt = tn.getWholeText();
                // The pattern needs a space after the bracket and, with (?s), still matches text
                // spanning several lines; "[x]" and "[X]" both count as done.
                if (txt.matches("(?s)^\\[[ xX]\\] .*")) {
                    boolean done = txt.charAt(1) != ' ';
                    tn.text((done ? "\u2611 " : "\u2610 ") + txt.substring(4));
                    li.addClass("md-task");
                }
            }
        }
        String htmlDoc =
                "<article class=\"markdown\">" +
                        document.body().html() +
                "</article>";

        // The whole document becomes a single section regardless of headings in the Markdown.
        reader.sections.add(new BookSection("Markdown", htmlDoc));

    }


    /* Unused copy of pdfbox-android's AcroFormOrphanWidgetsProcessor.handleAnnotations; not compiled.
    public static void addWidgetFontsToAcroForm(f1.b_2 acroForm,
                                                h_2 fontResources,
                                                ArrayList addedFields,
                                                m0.a_2 pageAnnotations,
                                                HashMap radioButtonLookup)
    {
        // Visits the annotations in order, handling only b1.f_2 instances. It copies any font of
        // their appearance resources that fontResources lacks, then collects a field object per
        // widget into addedFields. A top-level field reached from several widgets is built only
        // once, guarded by radioButtonLookup.
        for (Object entry : pageAnnotations.c)
        {
            b1.a_2 annotation = (b1.a_2) entry;
            if (annotation instanceof b1.f_2)
            {
                g0.d_2 widget = annotation.b;
                w0.a_2 ap = annotation.c();
                if (ap != null)
                {
                    h_2 apFontResources = ap.c();
                    if (apFontResources != null)
                    {
                        // add font resources used by the widget's appearance stream to the AcroForm resources
                        g0.d_2 apFonts = apFontResources.b.m(j_2.g1);
                        // A missing g1 font dictionary is treated as an empty name set, so the
                        // loop simply does nothing.
                        Set fontNames = apFonts == null ? Collections.EMPTY_SET : apFonts.d.keySet();
                        for (Object key : fontNames)
                        {
                            j_2 name = (j_2) key;
                            String nameText = name.c;
                            // Names starting with "+" are only logged and never copied.
                            if (!nameText.startsWith("+"))
                            {
                                try
                                {
                                    // Existing entries in fontResources are kept; only names it
                                    // does not already resolve are added, creating its g1
                                    // dictionary on first use.
                                    if (fontResources.c(name) == null)
                                    {
                                        r0.m_2 font2 = apFontResources.c(name);
                                        j_2 acroKey = j_2.g1;
                                        g0.d_2 acroResources = fontResources.b;
                                        g0.d_2 acroFonts = acroResources.m(acroKey);
                                        if (acroFonts == null)
                                        {
                                            acroFonts = new g0.d_2();
                                            acroResources.C(acroKey, acroFonts);
                                        }

                                        acroFonts.D(name, font2);
                                        Log.d("PdfBox-Android", "added font resource to AcroForm from widget for font name " + nameText);
                                    }
                                }
                                catch (IOException ex)
                                {
                                    Log.d("PdfBox-Android", "unable to add font to AcroForm for font name " + nameText);
                                    // A font that fails to load is logged and the remaining names
                                    // are still processed.
                                    continue;
                                }
                            }
                            else
                            {
                                Log.d("PdfBox-Android", "font resource for widget was a subsetted font - ignored: " + nameText);
                            }
                        }
                    }
                }

                // get field
                g0.d_2 field = widget.m(j_2.N2);
                // Stays null when the top-level dictionary was already in the map, so nothing is
                // added for repeated widgets of one field.
                f1.g_2 formField = null;
                if (field != null)
                {
                    // walk up to the top-most parent field
                    do
                    {
                        // Stops at the first dictionary without an N2 entry, which is the top of
                        // the parent chain.
                        if (!field.d.containsKey(j_2.N2))
                        {
                            // Create field if not already known
                            if (radioButtonLookup.get(field.y(j_2.C3)) == null)
                            {
                                formField = createFormField(acroForm, field, null);
                                if (formField != null)
                                {
                                    radioButtonLookup.put(formField.a(), formField);
                                }
                            }
                            break;
                        }
                        field = field.m(j_2.N2);
                    }
                    while (field != null);

                    // The continue skips the fallback below, which would otherwise add the widget
                    // itself as a second field.
                    if (formField != null)
                    {
                        addedFields.add(formField);
                    }
                    continue;
                }

                // widget and field are the same dictionary
                addedFields.add(createFormField(acroForm, widget, null));
            }
        }

    }       //addWidgetFontsToAcroForm
    */


    /**
     * Returns the s1 type of the dictionary or, failing that, of the nearest ancestor found
     * through the N2 or J2 parent key; null when no ancestor defines it.
     */
    /* Unused copy of pdfbox-android's PDFieldFactory.findFieldType; not compiled.
    public static String getFieldType(g0.d_2 field)
    {
        String type = field.x(j_2.s1);
        if (type == null)
        {
            // Recursion stops when the parent is absent or not a dictionary.
            g0.b_2 parent = field.p(j_2.N2, j_2.J2);
            if (parent instanceof g0.d_2)
            {
                return getFieldType((g0.d_2) parent);
            }
        }
        return type;
    }
    */


    /**
     * Pops the top expected operands and returns them in push order: with "a", "b" and "c" pushed
     * and expected 2, the result is ["b", "c"] and "a" stays on the stack.
     */
    public static String[] popOperands(Stack<String> stack, int expected)
    {
        String[] operands = new String[expected];
        // Filling from the end reverses the pop order back to push order; expected 0 returns an
        // empty array without touching the stack.
        for (int i = expected - 1; i >= 0; i--)
        {
            if (stack.isEmpty())
            {
                // Reports how many were popped before running out: expected 3 with one item on the
                // stack pops at i = 2, fails at i = 1, and reports 3 - 1 - 1 = 1.
                throw new IllegalStateException("Too few arguments supplied to operation. " +
                        "Expected (" + expected + ") operands but got (" + (expected - i - 1) + ")");
            }
            operands[i] = stack.pop();
        }
        return operands;
    }

    public static boolean isDarkTheme(Context context) {
        int mode = getThemeMode(context);
        // Mode 2 is always dark and mode 1 always light; mode 0 follows the system night flag,
        // which holds when the uiMode night bits equal UI_MODE_NIGHT_YES.
        return mode == 2 || mode == 0 && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * @return theme mode (color scheme): 0 = system default, 1 = light, 2 = dark
     */
    public static int getThemeMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        // Without a stored "themeMode", the mode is 2 if the "darkTheme" flag is true, else 1, so
        // system-follow mode 0 applies only when stored explicitly.
        return prefs.getInt("themeMode", prefs.getBoolean("darkTheme", false) ? 2 : 1);
    }

    /**
     * Searches pages 0 to pageCount - 1 for the query as literal text, ignoring case including
     * Unicode case. It records at most one match per page, the first, with a context snippet, and
     * stops early once the continuation returns true.
     */
    public static List<SearchResult> findMatchesInPages(
            EntryBinder binder, int pageCount, String query, SearchContinuation continuation
    ) throws IOException {
        // The query gets the same normalisation as page text so both sides compare equally; a
        // query of only spaces or removed characters returns no results.
        String needle = normalizeText(query);
        if (needle.isEmpty())
            return Collections.emptyList();

        Pattern pattern = Pattern.compile(Pattern.quote(needle), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<SearchResult> results = new ArrayList<>();

        // Get text of each page from the PDF to find matches
        for (int pageIndex = 0; pageIndex < pageCount && !continuation.getAsBoolean(); pageIndex++) {
            String text = ((DocumentSession) binder.target).pageText(pageIndex);
            String normalized = normalizeText(text);

            Matcher matcher = pattern.matcher(normalized);
            boolean found = matcher.find();
            // Joins a hyphen or U+2010 between letters across a line break, first keeping the
            // hyphen ("$1"), then dropping it. This must run on the raw text because normalizeText
            // turns line breaks into spaces.
            if (!found) {
                // retry with words that were hyphenated across line breaks joined again
                for (String s : new String[] {
                        "$1",
                        ""
                }) {
                    normalized = normalizeText(
                            text.replaceAll("(?<=\\p{L})([-‐])\\h*\\R\\s*(?=\\p{L})", s));
                    matcher = pattern.matcher(normalized);
                    found = matcher.find();
                    if (found)
                        break;
                }
            }

            // Cut the context without splitting surrogate pairs
            if (found) {
                // Takes up to 45 characters before the match and 100 after it, clamped to the text
                // bounds.
                int startIndex = Math.max(0, matcher.start() - 45);
                int endIndex = Math.min(normalized.length(), matcher.end() + 100);
                // Moving back over a low surrogate and forward past a high surrogate keeps any
                // pair at either edge whole.
                if (startIndex > 0 && Character.isLowSurrogate(normalized.charAt(startIndex))) {
                    startIndex--;
                }
                if (endIndex < normalized.length() && Character.isHighSurrogate(normalized.charAt(endIndex - 1))) {
                    endIndex++;
                }
                // An ellipsis is added on each side that was cut.
                String contextSnippet = (startIndex > 0 ? "…" : "") +
                        normalized.substring(startIndex, endIndex) + (endIndex < normalized.length() ? "…" : "");
                // Offsets are relative to the snippet and shift by one for the leading ellipsis: a
                // match at 100 with startIndex 55 starts at 100 + 1 - 55 = 46.
                int relativeStart = matcher.start() + (startIndex > 0 ? 1 : 0) - startIndex;
                int relativeEnd = matcher.end() + (startIndex > 0 ? 1 : 0) - startIndex;
                results.add(new SearchResult(pageIndex, relativeStart, relativeEnd, contextSnippet));
            }
        }
        return results;
    }

    /**
     * Applies NFKC, removes soft hyphen, zero-width space and U+FEFF, then collapses every run of
     * whitespace or Unicode separators into one space and trims. Offsets from a search refer to
     * this output, not to the raw text.
     */
    public static String normalizeText(String text) {
        // Normalize the string and remove various invisible characters and zero-width spaces
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replace("\u00AD", "")
                .replace("\u200B", "")
                .replace("\uFEFF", "")
                .replaceAll("[\\s\\p{Z}]+", " ")
                .trim();
    }

    // prefixes the cell reference with its (possibly external) sheet name
    /* Unused copy of POI's ExternSheetNameResolver.prependSheetName; not compiled.
    public static String buildLinkDestination(c0_2 pdf, int pageRef, String tooltip) {
        // Builds the sheet part of a reference from entry pageRef of the extern sheet table, then
        // appends "!" and tooltip. The reference comes from the external book's sheet names when
        // present, else from sheetLookup, else from the bound sheet list.
        d3.l_2 sheetLookup = (d3.l_2) pdf.c;
        u2.c_2 workbook = (u2.c_2) pdf.d;
        a3.d_2 linkTable = workbook.c;
        ArrayList boundSheets = workbook.d;
        b2_2 externSheet = (b2_2) linkTable.d;
        // Field b of the entry picks the book, and c and d give the first and last sheet indexes;
        // a negative index leaves that name null.
        int bookIndex = externSheet.j(pageRef).b;
        e7 externalBook = (e7) ((c0_2[]) linkTable.c)[bookIndex].c;
        String[] bookSheetNames = externalBook.e;
        d4.a_2 sheetRef = null;
        String[] names;
        // Equal first and last indexes give a two-name single reference (d4.a_2), while different
        // ones give a three-name range (d4.b_2).
        if (bookSheetNames != null) {
            int firstSheet = externSheet.j(pageRef).c;
            int lastSheet = externSheet.j(pageRef).d;
            String firstName = firstSheet >= 0 ? bookSheetNames.clone()[firstSheet] : null;
            String lastName = lastSheet >= 0 ? bookSheetNames.clone()[lastSheet] : null;
            if (firstSheet == lastSheet) {
                names = new String[]{externalBook.j(), firstName};
            } else {
                names = new String[]{externalBook.j(), firstName, lastName};
            }
        } else {
            names = null;
        }
        d4.a_2 externalRef;
        if (names == null) {
            externalRef = null;
        } else if (names.length == 2) {
            externalRef = new d4.a_2(0, names[0], names[1]);
        } else {
            externalRef = new d4.b_2(names[0], names[1], names[2]);
        }
        if (externalRef == null) {
            int firstSheet = pageRef < externSheet.c.size() && pageRef >= 0 ? externSheet.j(pageRef).c : -1;
            // Indexes -1 and -2 both mean no local sheet, leaving sheetRef null so the bound sheet
            // list is used instead.
            if (firstSheet != -1 && firstSheet != -2) {
                String firstName = sheetLookup.r(firstSheet);
                int lastSheet = pageRef < externSheet.c.size() && pageRef >= 0 ? externSheet.j(pageRef).d : -1;
                if (lastSheet == firstSheet) {
                    sheetRef = new d4.a_2(0, null, firstName);
                } else {
                    sheetRef = new d4.b_2(null, firstName, sheetLookup.r(lastSheet));
                }
            }
        } else {
            sheetRef = externalRef;
        }

        StringBuilder builder;
        if (sheetRef != null) {
            String bookName = sheetRef.b;
            String sheetName = sheetRef.c;
            if (bookName != null) {
                int namesLength = bookName.length() + (sheetName == null ? 0 : sheetName.length());
                builder = new StringBuilder(tooltip.length() + namesLength + 4);
                try {
                    // Unquoted "[book]sheet" is written only when d4.e_2.c is false for both
                    // names; a null sheet name then writes "[book]#REF".
                    if (!d4.e_2.c(bookName) && !d4.e_2.c(sheetName)) {
                        builder.append('[');
                        builder.append(bookName);
                        builder.append(']');
                        if (sheetName == null) {
                            builder.append("#REF");
                        } else {
                            builder.append(sheetName);
                        }
                    } else {
                        // The quoted form wraps book and sheet in one pair of quotes and swaps the
                        // book's square brackets for parentheses so they cannot clash with the
                        // outer ones.
                        builder.append('\'');
                        builder.append('[');
                        d4.e_2.a(builder, bookName.replace('[', '(').replace(']', ')'));
                        builder.append(']');
                        d4.e_2.a(builder, sheetName);
                        builder.append('\'');
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // With no book name only the sheet name is written, through d4.e_2.b.
                builder = new StringBuilder(tooltip.length() + sheetName.length() + 4);
                d4.e_2.b(builder, sheetName);
            }
            // Adds ":" and the last sheet only for a range whose two names differ.
            if (sheetRef instanceof d4.b_2) {
                d4.b_2 range = (d4.b_2) sheetRef;
                String lastName = range.d;
                if (!range.c.equals(lastName)) {
                    builder.append(':');
                    StringBuilder lastPart = new StringBuilder();
                    d4.e_2.b(lastPart, lastName);
                    // When the written last name opens with a quote, that quote moves to the very
                    // front so one pair encloses the range: "A" plus "'B'" becomes "'A:B'".
                    if (lastPart.charAt(0) == '\'') {
                        builder.insert(0, '\'');
                        builder.append(lastPart.substring(1));
                    } else {
                        builder.append(lastPart);
                    }
                }
            }
        } else {
            // Index values outside the bound sheet list give empty names, and an empty first name
            // produces "#REF".
            int firstSheet = pageRef < externSheet.c.size() && pageRef >= 0 ? externSheet.j(pageRef).c : -1;
            String firstName;
            if (firstSheet < 0 || firstSheet >= boundSheets.size()) {
                firstName = "";
            } else {
                firstName = ((p_2) boundSheets.get(firstSheet)).f;
            }
            int lastSheet = pageRef < externSheet.c.size() && pageRef >= 0 ? externSheet.j(pageRef).d : -1;
            String lastName = "";
            if (lastSheet >= 0 && lastSheet < boundSheets.size()) {
                lastName = ((p_2) boundSheets.get(lastSheet)).f;
            }
            builder = new StringBuilder(tooltip.length() + firstName.length() + 4);
            // Here the last name is appended as it is, without passing through d4.e_2.b as the
            // first name does.
            if (firstName.length() < 1) {
                builder.append("#REF");
            } else {
                d4.e_2.b(builder, firstName);
                if (!firstName.equals(lastName)) {
                    builder.append(':');
                    builder.append(lastName);
                }
            }
        }
        // Every path ends with "!" and the tooltip, e.g. "#REF!" followed by tooltip when no first
        // sheet name exists.
        return builder.append('!').append(tooltip).toString();
    }       //buildLinkDestination
    */



    public static int getSurfaceColor(Context context) {
        return Color.parseColor(isDarkTheme(context) ? "#37463b" : "#e7ede5");
    }

    /**
     * Tints the image with the current theme's text colour; the tint does not update by itself if
     * the theme changes later.
     */
    public static void applyThemeTint(ImageView view) {
        view.setColorFilter(getTextColor(view.getContext()));
    }

    /**
     * Returns the settings of the node's owning document, or those of a freshly built document
     * when the node has none, so the result is never taken from a null owner.
     */
    public static org.jsoup.nodes.Document.OutputSettings getOwnerSettings(org.jsoup.nodes.Node e) {
        org.jsoup.nodes.Document scope = e.ownerDocument();
        // the node may not belong to a document
        if (scope != null)
            return scope.outputSettings();
        return new org.jsoup.nodes.Document("").outputSettings();
    }

    /**
     * Falls back to a new HTML parser when the node has no owning document.
     */
    public static org.jsoup.parser.Parser getOwnerParser(org.jsoup.nodes.Element e) {
        org.jsoup.nodes.Document scope = e.ownerDocument();
        if (scope != null)
            return scope.parser();
        return org.jsoup.parser.Parser.htmlParser();
    }

    /**
     * Wraps the NodeIterator in a sequential stream of unknown size, so nothing is traversed
     * until the stream is consumed.
     */
    public static Stream streamDescendants(final org.jsoup.nodes.Element e,
                                           final Class filterClass) {
        final Iterator it = new org.jsoup.nodes.NodeIterator(e, filterClass);
        // These characteristics declare elements as distinct, in encounter order and never null.
        final int chars = Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL;
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, chars), false);
    }

    // by default a node is visited by visiting its children

    /* Unused copy of commonmark's AbstractVisitor; not compiled.
    public void visit(x4.g_2 node) {
        visitChildren(node);
    }

    public void visit(x4.h_2 node) {
        visitChildren(node);
    }

    public void visit(x4.i_2 node) {
        visitChildren(node);
    }

    public void visit(x4.k_2 node) {
        visitChildren(node);
    }

    public void visit(x4.l_2 node) {
        visitChildren(node);
    }

    public void visit(x4.m_2 node) {
        visitChildren(node);
    }

    public void visit(n node) {
        visitChildren(node);
    }

    public void visit(x4.o node) {
        visitChildren(node);
    }

    public void visit(x4.p_2 node) {
        visitChildren(node);
    }

    public void visit(x4.s_2 node) {
        visitChildren(node);
    }

    public void visit(u_2 node) {
        visitChildren(node);
    }

    public void visit(x4.v_2 node) {
        visitChildren(node);
    }

    public void visit(x4.y_2 node) {
        visitChildren(node);
    }

    public void visit(x4.a0_2 node) {
        visitChildren(node);
    }
    */

    /**
     * Reading the sibling first lets a visit unlink or move the current child without cutting the
     * walk short, because the loop goes on with the sibling saved beforehand.
     */
    /* Unused copy of commonmark's AbstractVisitor; not compiled.
    public void visitChildren(t_2 parent) {
        // the next sibling is read before the current child is visited
        t_2 next;
        for (t_2 child = parent.b; child != null; child = next) {
            next = child.e;
            child.a(this);
        }
    }

    public void visit(x4.b_2 node) {
        visitChildren(node);
    }

    public void visit(x4.c_2 node) {
        visitChildren(node);
    }
    */

    /**
     * Subclasses must handle these node types themselves; no default child walk is given for them.
     */
    /* Unused copy of commonmark's AbstractVisitor; not compiled.
    public abstract void visit(x4.d_2 node);

    public abstract void visit(x4.j_2 node);

    public abstract void visit(z_2 node);
    */

    /**
     * Subclasses must implement this; it has no default body.
     */
    public abstract void finish();

}
