/*
 * Calls ContentUtils the way DocumentSession does and checks the DocumentReader that comes back.
 * highlightSourceFile turns a source file into pre blocks with syn- class spans, pages long files
 * into sections titled by extension and page number, and rejects binary input with an IOException.
 * parseFb3Book reads an FB3 zip, finds the body through [Content_Types].xml and its images through
 * the body's relationships file, and must fail when the body is missing or a path climbs out of
 * the archive. The write and zip helpers create the inputs in a temporary folder.
 */
package app.render.util;

import static org.junit.Assert.assertEquals;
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

/** Source view and FB3, called as DocumentSession calls them. */
@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * newFile fails if the name already exists in this test's folder, so each name is used only
     * once per test.
     */
    private File write(String name, String text) throws IOException {
        final File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void highlightsSourceCode() throws Exception {
        // The comment holds a tag that must come out escaped, and the string and number check the
        // literal spans.
        final DocumentReader book = ContentUtils.highlightSourceFile(
                write("a.py", "# note <b>\ndef f(x):\n    return \"s\" + 42\n"), "py");
        assertEquals(1, book.sections.size());
        // The title is the extension in upper case plus the page number.
        assertEquals("PY · 1", book.sections.get(0).title);
        final String html = book.sections.get(0).html;
        assertTrue(html, html.startsWith("<pre class=\"source-code\"><code>"));
        // The comment span runs to the end of the line, and its text is HTML-escaped.
        assertTrue(html, html.contains("<span class=\"syn-comment\"># note &lt;b&gt;</span>"));
        assertTrue(html, html.contains("<span class=\"syn-key\">def</span>"));
        assertTrue(html, html.contains("<span class=\"syn-string\">&quot;s&quot;</span>"));
        assertTrue(html, html.contains("<span class=\"syn-number\">42</span>"));
    }

    @Test
    public void sourceViewOfMarkupAndPostScript() throws Exception {
        final String html = ContentUtils.highlightSourceFile(
                write("a.html", "<p class=x>Hi</p><!-- c -->"), "html").sections.get(0).html;
        // An unquoted attribute stays inside the tag span, and the text between tags gets no span.
        assertTrue(html, html.contains("<span class=\"syn-tag\">&lt;p class=x&gt;</span>Hi"));
        assertTrue(html, html.contains("<span class=\"syn-comment\">&lt;!-- c --&gt;</span>"));
        final String ps = ContentUtils.highlightSourceFile(
                write("a.ps", "%!PS\n/F 12 def (a(b)c) show <<>>"), "ps").sections.get(0).html;
        // A PostScript comment runs from % through the newline, which sits inside the span.
        assertTrue(ps, ps.contains("<span class=\"syn-comment\">%!PS\n</span>"));
        // /F is a name, def is a keyword, and the string keeps its nested, balanced parentheses.
        assertTrue(ps, ps.contains("<span class=\"syn-variable\">/F</span> <span class=\"syn-number\">12</span> "
                + "<span class=\"syn-key\">def</span> <span class=\"syn-string\">(a(b)c)</span>"));
        // The dictionary opener is marked as a tag and escaped.
        assertTrue(ps, ps.contains("<span class=\"syn-tag\">&lt;&lt;</span>"));
    }

    /** A block comment open at a page break goes on as a comment on the next page. */
    @Test
    public void commentCarriesAcrossPages() throws Exception {
        // Each added line is 14 characters long; starting from the 9-character first line, the
        // loop stops at 30,011 characters after 2,143 lines, then the closing line follows, which
        // is enough for exactly two pages here.
        final StringBuilder text = new StringBuilder("/* start\n");
        while (text.length() < 30_000) text.append("still comment\n");
        text.append("end */ int x;\n");
        final DocumentReader book = ContentUtils.highlightSourceFile(write("a.c", text.toString()), "c");
        // Two pages means the split fell inside the comment.
        assertEquals(2, book.sections.size());
        assertEquals("C · 2", book.sections.get(1).title);
        final String second = book.sections.get(1).html;
        // The second page reopens the comment span at its first character, so the highlighting
        // state carries over the page break.
        assertTrue(second.startsWith("<pre class=\"source-code\"><code><span class=\"syn-comment\">still comment"));
        assertTrue(second, second.contains("end */</span> <span class=\"syn-key\">int</span>"));
    }

    @Test
    public void binaryOrEpsPreviewIsRejected() throws Exception {
        final File binary = tmp.newFile("b.js");
        // The control byte 1 is what marks this file as binary.
        Files.write(binary.toPath(), new byte[]{'a', 1, 'b'});
        assertEquals("Binary source data", assertThrows(IOException.class,
                () -> ContentUtils.highlightSourceFile(binary, "js")).getMessage());
        final File eps = tmp.newFile("b.eps");
        // A file with these leading bytes is refused with the EPS preview message instead of the
        // generic binary one.
        Files.write(eps.toPath(), new byte[]{(byte) 0xc5, (byte) 0xd0, (byte) 0xd3, (byte) 0xc6, 0});
        assertEquals("Binary EPS preview is not a text source", assertThrows(IOException.class,
                () -> ContentUtils.highlightSourceFile(eps, "eps")).getMessage());
    }

    /**
     * Entries come as name and content pairs: a byte[] is written as it is, and anything else is
     * cast to String and written as UTF-8; an odd count throws at entries[i + 1].
     */
    private File zip(Object... entries) throws IOException {
        final File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof byte[] b ? b : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void readsFb3() throws Exception {
        // The content types name the body part; the relationships give one image relative to fb3/
        // and one external image.
        final File file = zip(
                "[Content_Types].xml", "<Types><Override PartName=\"/fb3/body.xml\" "
                        + "ContentType=\"application/fb3-body+xml\"/></Types>",
                "fb3/_rels/body.xml.rels", "<Relationships><Relationship Id=\"i1\" Target=\"img/a.png\" "
                        + "Type=\"http://www.fictionbook.org/FictionBook3/relationships/image\"/>"
                        + "<Relationship Id=\"i2\" Target=\"http://x/b.png\" TargetMode=\"External\" "
                        + "Type=\"x/image\"/></Relationships>",
                "fb3/img/a.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'},
                "fb3/body.xml", "<fb3-body><section><title><p>Глава</p></title><p>Текст <emphasis>a &amp; b</emphasis>"
                        + "</p><img src=\"i1\"/><img src=\"i2\"/><table><tr><td colspan=\"2\" rowspan=\"0\">c</td></tr></table>"
                        + "</section><section><p>Второй</p></section></fb3-body>");
        final DocumentReader converted = new DocumentReader();
        try (ZipFile zipFile = new ZipFile(file)) {
            ContentUtils.parseFb3Book(converted, zipFile);
        }
        // One section for each section element.
        assertEquals(2, converted.sections.size());
        assertEquals("Глава", converted.sections.get(0).title);
        // An untitled section gets a numbered default title.
        assertEquals("Chapter 2", converted.sections.get(1).title);
        final String html = converted.sections.get(0).html;
        assertTrue(html, html.contains("<h2><p>Глава</p></h2><p>Текст <em>a &amp; b</em></p>"));
        // i1 resolves to fb3/img/a.png and is inlined as a data URI; rowspan 0 is dropped while
        // colspan 2 is kept.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64,iVBORw==\"><table><tr><td colspan=\"2\">c</td>"));
        // Counting img tags shows that the external image i2 produced none.
        assertEquals(1, html.split("<img").length - 1);
    }

    @Test
    public void brokenFb3Fails() throws Exception {
        // Reused for both failures, since neither is expected to add a section.
        final DocumentReader converted = new DocumentReader();
        // There is no [Content_Types].xml, so no body part is found even though a body.xml exists.
        try (ZipFile zipFile = new ZipFile(zip("body.xml", "<fb3-body/>"))) {
            assertEquals("FB3 body missing", assertThrows(IOException.class,
                    () -> ContentUtils.parseFb3Book(converted, zipFile)).getMessage());
        }
        // A part name containing .. must be rejected.
        try (ZipFile zipFile = new ZipFile(zip("[Content_Types].xml", "<Types><Override PartName=\"../x.xml\" "
                + "ContentType=\"application/fb3-body+xml\"/></Types>"))) {
            assertEquals("Invalid FB3 path", assertThrows(IOException.class,
                    () -> ContentUtils.parseFb3Book(converted, zipFile)).getMessage());
        }
    }
}
