/*
 * Builds small inputs in a temporary folder (Windows-1251 text, DOCX, EPUB, FB2 both plain and
 * zipped, RTF and broken files), feeds each one to the matching DocumentReader entry point, and
 * checks the titled HTML sections it collects. The helpers file and zip write the inputs, and
 * section asserts a section's title before returning its HTML, so most checks read book.sections
 * by index. The FB2 test runs checkFb2 on a direct parse and on a parse through DocumentSession,
 * then checks that closing both leaves the shared image cache folder empty. The last test sets the
 * static OfficeConverter.hyphenator before calling DialogMessages.prepareHtml, so the patterns
 * must be loaded first.
 */
package app.reader;

import static org.junit.Assert.*;

import app.messages.DialogMessages;
import binding.EntryBinder;
import context.Hyphenator;
import kz.sellevex.pdf.DocumentSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Converts files made here the way DocumentSession does, and checks the sections the reader gets.
@RunWith(RobolectricTestRunner.class)
public class TextBooksTest {
    /**
     * A fresh folder for each test, deleted afterwards, so names such as a.docx can repeat across
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Expected image bytes: tests compare decoded images with this array, or with its Base64 form
     * PNG64 inside data URIs.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7};
    static final String PNG64 = Base64.getEncoder().encodeToString(PNG);

    /**
     * Writes data under name in the test folder, replacing any earlier file of that name, and
     * returns the file.
     */
    File file(String name, byte[] data) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    // Entries as name, content pairs; content is a String (UTF-8) or a byte[].
    ZipFile zip(String name, Object... entries) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
            // entries[i + 1], and content that is neither a String nor a byte[] fails the cast.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
            }
        }
        // The archive is reopened only after the output stream is closed and its central directory
        // written; the caller owns the returned ZipFile and must close it.
        return new ZipFile(f);
    }

    /**
     * Fails when section i has any other title, so each lookup also checks the title the reader
     * gave it; an index past the end throws IndexOutOfBoundsException.
     */
    String section(DocumentReader book, int i, String title) {
        assertEquals(title, book.sections.get(i).title);
        return book.sections.get(i).html;
    }

    @Test public void plainTextLogInWindows1251() throws Exception {
        DocumentReader book = new DocumentReader();
        // The bytes are Windows-1251 rather than UTF-8, so the check depends on decodeText picking
        // that charset; the CRLF and the tags test line-ending handling and escaping.
        File log = file("a.log", "строка 1\r\n<b>x</b>".getBytes("windows-1251"));
        book.addPlainText(DocumentReader.decodeText(DocumentReader.readFile(log)));
        // Expected result: CRLF becomes one newline, the tags become entities, and the single
        // section is titled with page number 1.
        assertEquals("<div class=\"plain\">строка 1\n&lt;b&gt;x&lt;/b&gt;</div>", section(book, 0, "Текст · 1"));
    }

    @Test public void docxWithFootnotesAndImage() throws Exception {
        String ns = " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
        DocumentReader book = new DocumentReader();
        // The main part holds a Heading1 paragraph, a bold run followed by a footnote reference,
        // and a drawing whose blip rId1 resolves through the relationships file to
        // word/media/a.png.
        try (ZipFile zip = zip("a.docx",
                "word/document.xml", "<w:document" + ns + "><w:body>"
                        + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Глава</w:t></w:r></w:p>"
                        + "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">Жирный </w:t></w:r><w:r><w:footnoteReference w:id=\"1\"/></w:r></w:p>"
                        + "<w:p><w:r><w:drawing><a:blip r:embed=\"rId1\"/></w:drawing></w:r></w:p></w:body></w:document>",
                "word/_rels/document.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"media/a.png\"/></Relationships>",
                "word/media/a.png", PNG,
                "word/footnotes.xml", "<w:footnotes" + ns + "><w:footnote w:type=\"separator\" w:id=\"0\"><w:p><w:r><w:t>разделитель</w:t></w:r></w:p></w:footnote>"
                        + "<w:footnote w:id=\"1\"><w:p><w:r><w:t>Сноска</w:t></w:r></w:p></w:footnote></w:footnotes>")) {
            book.readDocx(zip);
        }
        String html = section(book, 0, "Документ");
        assertTrue(html, html.contains("<h1>Глава</h1>"));
        // The reference becomes a bracketed superscript holding its id, right after the bold run,
        // which keeps the trailing space that xml:space preserve protects.
        assertTrue(html, html.contains("<strong>Жирный </strong><sup>[1]</sup>"));
        // The relationship target is resolved against word/, and the image is inlined as a data
        // URI rather than linked.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64," + PNG64 + "\">"));
        // Footnote bodies follow the text under a heading of their own.
        assertTrue(html, html.contains("<h2>Примечания</h2>") && html.contains("<p>Сноска</p>"));
        assertFalse(html, html.contains("разделитель"));
    }

    @Test public void epubSpineImagesSvgMath() throws Exception {
        DocumentReader book = new DocumentReader();
        // The manifest lists c2 before c1 but the spine lists c1 first, so the section order shows
        // that the spine decides.
        try (ZipFile zip = zip("a.epub",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/content.opf", "<package><metadata><dc:language>ru</dc:language></metadata><manifest>"
                        + "<item id=\"c2\" href=\"text/two.xhtml\"/><item id=\"c1\" href=\"text/one.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/img/p.png", PNG,
                "OEBPS/text/one.xhtml", "<html><head><script>alert(1)</script></head><body><h1>Первая</h1>"
                        + "<p onclick=\"x()\">Текст <img src=\"../img/p.png\"/></p>"
                        + "<svg:svg xmlns:svg=\"http://www.w3.org/2000/svg\"><svg:title>Круг</svg:title>"
                        + "<svg:circle r=\"5\" onload=\"evil()\" fill=\"url(http://x/y)\"/><svg:script>bad()</svg:script></svg:svg></body></html>",
                "OEBPS/text/two.xhtml", "<html><body><h2>Вторая</h2><p>Формула <math display=\"block\"><mi>x</mi><mo>=</mo><mn>2</mn></math></p></body></html>")) {
            book.readEpub(zip);
        }
        // The language comes from dc:language in the package file.
        assertEquals("ru", book.language);
        assertEquals(2, book.sections.size());
        // Each spine item becomes one section, titled from its first heading.
        String one = section(book, 0, "Первая");
        // ../img/p.png is resolved against OEBPS/text/ to OEBPS/img/p.png and inlined.
        assertTrue(one, one.contains("<img src=\"data:image/png;base64," + PNG64 + "\">"));
        assertFalse(one, one.contains("onclick") || one.contains("script"));
        // Pulls the Base64 payload out of the SVG image tag; if the tag is missing, replaceAll
        // returns the whole HTML, and the decode on the next line throws, which fails the test.
        String svg = one.replaceAll("(?s).*<img class=\"umai-svg\" src=\"data:image/svg\\+xml;base64,([^\"]+)\" alt=\"Круг\">.*", "$1");
        svg = new String(Base64.getDecoder().decode(svg), StandardCharsets.UTF_8);
        // The SVG is written back without the svg: prefix, under a default namespace, and keeps
        // the circle's r but loses its handler and fill.
        assertTrue(svg, svg.contains("<circle r=\"5\"></circle>") && svg.contains("xmlns=\"http://www.w3.org/2000/svg\""));
        assertFalse(svg, svg.contains("onload") || svg.contains("script") || svg.contains("url("));
        String two = section(book, 1, "Вторая");
        // Block MathML becomes a span carrying both the math class and the block class, and no
        // math element is left.
        assertTrue(two, two.contains("<span class=\"umai-math umai-math-block\">"));
        assertFalse(two, two.contains("<math"));
    }

    /**
     * The cover and the inline image point to binaries by #id; the second binary's Base64 is
     * wrapped in newlines, which the parser must tolerate; the notes are a second body element.
     */
    static final String FB2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
            + "<description><title-info><coverpage><image l:href=\"#cover.png\"/></coverpage><lang>ru</lang></title-info></description>"
            + "<body><title><p>Глава</p></title><section><p>Текст <emphasis>книги</emphasis></p><image l:href=\"#pic.png\"/></section></body>"
            + "<body name=\"notes\"><section><p>Примечание</p></section></body>"
            + "<binary id=\"cover.png\" content-type=\"image/png\">" + PNG64 + "</binary>"
            + "<binary id=\"pic.png\" content-type=\"image/png\">\n" + PNG64 + "\n</binary></FictionBook>";

    /**
     * Shared by the direct parse and the zipped parse, so both must yield the same three sections:
     * cover, body and notes.
     */
    void checkFb2(DocumentReader book) throws IOException {
        assertEquals("ru", book.language);
        String cover = section(book, 0, "Книга");
        // Keeps only the URL when the cover section is a single img tag; the book's storage then
        // serves that URL's bytes, read with a 100-byte cap that the 9-byte image fits under.
        String url = cover.replaceAll("<img src=\"(https://reader.invalid/images/[-0-9a-f]+)\">", "$1");
        try (InputStream in = book.source.openImage(url)) {
            assertArrayEquals(PNG, DocumentReader.readLimited(in, 100));
        }
        String body = section(book, 1, "Книга");
        // The title paragraph is wrapped in h2, the section becomes a div, emphasis becomes em,
        // and the image is a storage URL rather than a data URI.
        assertTrue(body, body.startsWith("<h2><p>Глава</p></h2><div><p>Текст <em>книги</em></p><img src=\"https://reader.invalid/images/"));
        assertTrue(section(book, 2, "Примечания").contains("<p>Примечание</p>"));
    }

    @Test public void fb2AndZippedFb2WithCoverAndImages() throws Exception {
        // Both runs use this cache folder, so the final listing covers the images stored by each.
        File cache = new File(tmp.getRoot(), "reader-images");
        // try-with-resources closes the book, which must remove the images that BookTempStorage
        // wrote.
        try (DocumentReader book = new DocumentReader()) {
            book.source = new BookTempStorage(cache);
            Fb2Parser.render(book, new EntryBinder(file("a.fb2", FB2.getBytes(StandardCharsets.UTF_8))));
            checkFb2(book);
        }
        // The zipped book goes through DocumentSession, which picks the one .fb2 entry.
        File zipped = new File(tmp.getRoot(), "a.fb2.zip");
        // The archive holds a non-FB2 entry first and an upper-case .FB2 name; close releases the
        // file before DocumentSession opens it.
        zip(zipped.getName(), "cover.jpg", PNG, "Book.FB2", FB2).close();
        DocumentSession session = new DocumentSession(zipped, "fb2zip", cache, false);
        checkFb2(session.book);
        session.close();
        // An empty listing shows that both closes removed every stored image; if the folder were
        // gone, list would return null and the assertion would also fail.
        assertArrayEquals(new String[0], cache.list());
    }

    @Test public void rtfStylesTablePicture() throws Exception {
        // Code page 1251, a font table and a generator group that must not show, a centred bold
        // heading at \fs36 (18 points) written in hex escapes, italics, a Unicode escape with a
        // one-character fallback, a two-cell table row and a hex PNG picture.
        String rtf = "{\\rtf1\\ansi\\ansicpg1251{\\fonttbl{\\f0 Arial;}}{\\*\\generator Gen;}\n"
                + "\\qc\\b\\fs36 \\'c7\\'e0\\'e3\\'ee\\'eb\\'ee\\'e2\\'ee\\'ea\\b0\\par\n"
                + "\\pard\\i italic\\i0  \\u1046? end\\par\n"
                + "\\trowd\\cellx1000\\cellx2000 A\\cell B\\cell\\row\n"
                + "\\pard{\\pict{\\*\\blipuid 0abc}\\pngblip 89504e47}\\par}";
        DocumentReader book = new DocumentReader();
        // Written as ISO-8859-1 so that each character of the ASCII RTF becomes exactly one byte.
        RtfToHtml.convert(book, DocumentReader.readFile(file("a.rtf", rtf.getBytes(StandardCharsets.ISO_8859_1))));
        String html = section(book, 0, "RTF");
        // The hex escapes must decode through code page 1251 into the heading, and \fs36 is
        // expected as 1.5em.
        assertTrue(html, html.startsWith("<p style=\"text-align:center\"><span style=\"font-size:1.5em\"><strong>Заголовок</strong></span></p>"));
        assertTrue(html, html.contains("<em>italic</em>") && html.contains("Ж end"));
        // In the expected cell, \pard has reset the alignment to left, while the character size
        // from \fs36 still applies, hence 1.5em.
        assertTrue(html, html.contains("<table><tr><td><p style=\"text-align:left\"><span style=\"font-size:1.5em\">A</span></p></td><td>"));
        // The hex blip data comes out re-encoded as Base64 in a data URI after the table, and the
        // blipuid group adds nothing.
        assertTrue(html, html.endsWith("</tr></table><img src=\"data:image/png;base64,iVBORw==\">"));
        assertFalse(html, html.contains("Arial") || html.contains("Gen"));
    }

    @Test public void emptyOrBrokenFilesThrowIOException() throws Exception {
        // One reader is reused for every failure, so the final check shows that no failed call
        // left a partial section behind.
        DocumentReader book = new DocumentReader();
        File empty = file("empty", new byte[0]);
        // An empty file is rejected by the RTF header check with this message.
        assertEquals("Invalid RTF header", assertThrows(IOException.class, () -> RtfToHtml.convert(book, DocumentReader.readFile(empty))).getMessage());
        assertThrows(IOException.class, () -> Fb2Parser.render(book, new EntryBinder(empty)));
        try (ZipFile zip = zip("broken.epub", "mimetype", "application/epub+zip")) {
            // An EPUB without the container file fails with a message that names the missing path.
            assertEquals("В книге отсутствует файл: META-INF/container.xml", assertThrows(IOException.class, () -> book.readEpub(zip)).getMessage());
        }
        // Text containing a NUL character is refused instead of being added as a section.
        assertThrows(IOException.class, () -> book.addPlainText("a\0b"));
        assertTrue(book.sections.isEmpty());
    }

    // The reader view's pass: language per paragraph, soft hyphens from the bundled patterns, none in code.
    @Test public void readerHtmlHyphenatesRussianOutsidePre() throws Exception {
        // Loads the Russian patterns from the app assets as Robolectric exposes them.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("hyphenation/hyph-ru.tex")) {
            // A static field, so the patterns stay set for later code running in the same JVM.
            OfficeConverter.hyphenator = new Hyphenator(in);
        }
        String html = DialogMessages.prepareHtml("<p>Программирование <b>книги</b></p><pre>программирование</pre>", "ru", true);
        // Soft hyphens go into both words of the paragraph, including the one inside b, the
        // paragraph gets lang ru, and the pre content is left untouched.
        assertEquals("<p lang=\"ru\">Про\u00adграм\u00adми\u00adро\u00adва\u00adние <b>кни\u00adги</b></p><pre>программирование</pre>", html);
    }
}
