/*
 * Exercises the preview converters on small inline inputs and checks the sections each one appends
 * to a fresh DocumentReader. Text inputs go through a temporary UTF-8 file and DocumentReader's
 * own read and decode steps before reaching renderHtml or renderCsv. OpenDocument inputs are zip
 * archives built on the fly with a content.xml body and an optional picture entry. Each test then
 * asserts section count, titles and the exact or contained HTML, including what must be stripped,
 * escaped, repeated or dropped.
 */
package app.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.DocumentReader;

/** HTML, CSV/TSV and OpenDocument, called as DocumentSession calls them. */
@RunWith(RobolectricTestRunner.class)
public class DocumentConverterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new temp file and returns it after DocumentReader.readFile and
     * decodeText, so the converters receive text decoded the same way a real file would be, not
     * the raw Java string.
     */
    private String read(String text) throws IOException {
        final File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return DocumentReader.decodeText(DocumentReader.readFile(file));
    }

    @Test
    public void rendersCleanedHtml() throws Exception {
        final DocumentReader converted = new DocumentReader();
        // The input carries a title element, a script, an onclick handler, a link href and a
        // data-URI image, so the assertions below can tell what the cleaner keeps and what it
        // removes.
        DocumentConverter.renderHtml(converted, read("<html><head><title>T</title><script>x()</script></head><body>"
                + "<h2>Заголовок</h2><p onclick=\"x()\">Текст <a href=\"http://e\">ссылка</a></p>"
                + "<table><tr><td>1</td></tr></table><img src=\"data:image/png;base64,AA==\"></body></html>"));
        assertEquals(1, converted.sections.size());
        // The section is titled from the h2 text, not from the document's title element.
        assertEquals("Заголовок", converted.sections.get(0).title);
        final String html = converted.sections.get(0).html;
        // The onclick attribute and the link's href must both be gone while the element text
        // stays.
        assertTrue(html, html.contains("<p>Текст <a>ссылка</a></p>"));
        assertTrue(html, html.contains("<td>1</td>"));
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,AA==\">"));
        // The script element and the handler's call text must not survive anywhere in the output.
        assertFalse(html, html.contains("script") || html.contains("x()"));
    }

    @Test
    public void rendersCsvAndTsv() throws Exception {
        final DocumentReader converted = new DocumentReader();
        // Covers a quoted field with doubled quotes (b, "c"), a field needing HTML escaping (<d>),
        // a blank CRLF line that must not become a row, and a quoted newline that stays inside one
        // cell; the expected table therefore has just two rows.
        DocumentConverter.renderCsv(converted, read("a,\"b, \"\"c\"\"\",<d>\r\n\r\n1,\"two\nlines\"\n"), ',');
        assertEquals(1, converted.sections.size());
        assertEquals("CSV · 1", converted.sections.get(0).title);
        assertEquals("<table class=\"csv\"><tr><td>a</td><td>b, &quot;c&quot;</td><td>&lt;d&gt;</td></tr>"
                + "<tr><td>1</td><td>two\nlines</td></tr></table>", converted.sections.get(0).html);

        final DocumentReader tsv = new DocumentReader();
        final StringBuilder rows = new StringBuilder();
        // Builds 501 tab-separated rows; the comma in x,y must not split the cell because the
        // separator is the tab.
        for (int i = 0; i < 501; i++) rows.append(i).append("\tx,y\n");
        DocumentConverter.renderCsv(tsv, read(rows.toString()), '\t');
        // Two sections means rows are split at 500: rows 0 to 499 fill the first, and the second
        // holds only row 500, titled with its section number.
        assertEquals(2, tsv.sections.size());
        assertEquals("TSV · 2", tsv.sections.get(1).title);
        assertEquals("<table class=\"csv\"><tr><td>500</td><td>x,y</td></tr></table>", tsv.sections.get(1).html);
    }

    /**
     * Declares every prefix the test bodies use so content.xml parses as namespaced XML.
     */
    private static final String NS = " xmlns:office=\"o\" xmlns:text=\"t\" xmlns:table=\"ta\" xmlns:draw=\"d\""
            + " xmlns:xlink=\"x\" xmlns:presentation=\"p\"";

    /**
     * Passing a null body leaves content.xml out entirely (used by the failure test); picture adds
     * a three-byte Pictures/p.png entry that draw:image can reference.
     */
    private ZipFile odf(String body, boolean picture) throws IOException {
        final File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (body != null) {
                out.putNextEntry(new ZipEntry("content.xml"));
                out.write(("<office:document-content" + NS + "><office:body>" + body
                        + "</office:body></office:document-content>").getBytes(StandardCharsets.UTF_8));
            }
            if (picture) {
                out.putNextEntry(new ZipEntry("Pictures/p.png"));
                out.write(new byte[]{1, 2, 3});
            }
        }
        return new ZipFile(file);
    }

    @Test
    public void rendersOpenDocumentText() throws Exception {
        final DocumentReader converted = new DocumentReader();
        // Checks heading level mapping, text:s with c=3 expanding to three non-breaking spaces,
        // line-break to br, list to ul/li, an embedded picture, and an annotation whose text must
        // not appear.
        try (ZipFile zipFile = odf("<office:text><text:h text:outline-level=\"1\">Глава</text:h>"
                + "<text:p>a<text:s text:c=\"3\"/>b<text:line-break/><text:span>c</text:span></text:p>"
                + "<text:list><text:list-item><text:p>пункт</text:p></text:list-item></text:list>"
                + "<draw:frame><draw:image xlink:href=\"Pictures/p.png\"/></draw:frame>"
                + "<office:annotation><text:p>скрыто</text:p></office:annotation></office:text>", true)) {
            DocumentConverter.renderOpenDocument(converted, zipFile, "odt");
        }
        assertEquals(1, converted.sections.size());
        // A text document with a heading still gets one section under the fixed default title.
        assertEquals("Документ", converted.sections.get(0).title);
        // addChunked pretty-prints: line breaks and indents are left out of the comparison
        final String html = converted.sections.get(0).html.replaceAll("\n *", "");
        assertTrue(html, html.contains("<h1>Глава</h1><p>a&nbsp;&nbsp;&nbsp;b<br><span>c</span></p><ul><li><p>пункт</p></li></ul>"));
        // The picture entry's three bytes must be inlined as a base64 PNG data URI rather than
        // linked by path.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,AQID\">"));
        assertFalse(html, html.contains("скрыто"));
    }

    @Test
    public void rendersSheetsAndSlides() throws Exception {
        final DocumentReader sheets = new DocumentReader();
        // The first row holds 2+1+1+1020 = 1024 columns: x repeated twice, an empty cell, y and a
        // long empty tail; the second row repeats 1048575 empty rows. Only the cells up to y may
        // be emitted, and the empty sheet must yield no section.
        try (ZipFile zipFile = odf("<office:spreadsheet><table:table table:name=\"Итоги\"><table:table-row>"
                + "<table:table-cell table:number-columns-repeated=\"2\"><text:p>x</text:p></table:table-cell>"
                + "<table:table-cell/><table:table-cell><text:p>y</text:p></table:table-cell>"
                + "<table:table-cell table:number-columns-repeated=\"1020\"/></table:table-row>"
                + "<table:table-row table:number-rows-repeated=\"1048575\"><table:table-cell "
                + "table:number-columns-repeated=\"1024\"/></table:table-row></table:table>"
                + "<table:table table:name=\"Пусто\"/></office:spreadsheet>", false)) {
            DocumentConverter.renderOpenDocument(sheets, zipFile, "ods");
        }
        assertEquals(1, sheets.sections.size());
        assertEquals("Итоги", sheets.sections.get(0).title);
        assertEquals("<table><tr><td><p>x</p></td><td><p>x</p></td><td></td><td><p>y</p></td></tr></table>",
                sheets.sections.get(0).html);

        final DocumentReader slides = new DocumentReader();
        // The first slide has a frame marked as title plus speaker notes; the second has no title
        // frame, so its section falls back to the draw:name value.
        try (ZipFile zipFile = odf("<office:presentation><draw:page draw:name=\"page1\">"
                + "<draw:frame presentation:class=\"title\"><draw:text-box><text:p>Слайд А</text:p></draw:text-box></draw:frame>"
                + "<draw:frame><draw:text-box><text:p>тело</text:p></draw:text-box></draw:frame>"
                + "<presentation:notes><draw:frame><draw:text-box><text:p>заметка</text:p></draw:text-box></draw:frame>"
                + "</presentation:notes></draw:page><draw:page draw:name=\"page2\"><draw:frame><draw:text-box>"
                + "<text:p>второй</text:p></draw:text-box></draw:frame></draw:page></office:presentation>", false)) {
            DocumentConverter.renderOpenDocument(slides, zipFile, "odp");
        }
        assertEquals(2, slides.sections.size());
        assertEquals("Слайд А", slides.sections.get(0).title);
        assertEquals("page2", slides.sections.get(1).title);
        // Only the two slide frames appear; the notes text is excluded.
        assertEquals("<p>Слайд А</p><p>тело</p>", slides.sections.get(0).html);
    }

    @Test
    public void brokenOpenDocumentFails() throws Exception {
        try (ZipFile zipFile = odf(null, false)) {
            // A package without content.xml must fail with an IOException whose message names the
            // missing entry.
            assertEquals("В книге отсутствует файл: content.xml", assertThrows(IOException.class,
                    () -> DocumentConverter.renderOpenDocument(new DocumentReader(), zipFile, "odt")).getMessage());
        }
    }
}
