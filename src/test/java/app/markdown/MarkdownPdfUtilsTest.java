/*
 * Opens a Markdown file and a blank CSV through DocumentSession, the way the reader opens a book.
 * It checks that Markdown becomes one HTML section with unsafe parts neutralised, and that a table
 * with no content cannot be opened at all. Each input is written to a temporary file before the
 * session is created.
 */
package app.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.sellevex.pdf.DocumentSession;

/** Markdown and an empty table through DocumentSession, as the reader opens a book. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownPdfUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The format is everything after the first dot, so "a.md" gives "md" and "e.csv" gives "csv".
     * Each call also gets a fresh folder from the rule.
     */
    private DocumentSession open(String name, String text) throws Exception {
        final File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new DocumentSession(file, name.substring(name.indexOf('.') + 1), tmp.newFolder(), false);
    }

    @Test
    public void rendersMarkdown() throws Exception {
        // One input holds a heading, a table with strikethrough, a task list, a raw script tag and
        // two links (one with a javascript scheme), so a single render covers each rule.
        final DocumentSession session = open("a.md", "# Заголовок\n\n| a | b |\n|---|---|\n| 1 | ~~x~~ |\n\n"
                + "- [ ] сделать\n- [x] готово\n\n<script>x()</script>\n\n[l](javascript:alert(1)) [m](https://e.org)\n");
        assertEquals(1, session.pageCount);
        assertEquals("Markdown", session.book.sections.get(0).title);
        // Drops each newline together with the spaces after it, so the assertions do not depend on
        // how the renderer indents its HTML.
        final String html = session.book.sections.get(0).html.replaceAll("\\n *", "");
        assertTrue(html, html.startsWith("<article class=\"markdown\"><h1>Заголовок</h1><table><thead>"));
        assertTrue(html, html.contains("<td><del>x</del></td>"));
        // Unchecked and checked boxes become the characters U+2610 and U+2611 inside items of
        // class md-task.
        assertTrue(html, html.contains("<li class=\"md-task\">\u2610 сделать</li><li class=\"md-task\">\u2611 готово</li>"));
        assertTrue(html, html.contains("<p>&lt;script&gt;x()&lt;/script&gt;</p>"));
        // The javascript link keeps its text but gets an empty href. Both links carry rel
        // nofollow.
        assertTrue(html, html.contains("<a rel=\"nofollow\" href=\"\">l</a> <a rel=\"nofollow\" href=\"https://e.org\">m</a>"));
        session.close();
    }

    @Test
    public void emptyTableHasNoPages() {
        // A CSV of blank lines gives no pages, so the constructor itself throws, and the exact
        // message shown to the user is pinned here.
        assertEquals("В документе нет доступного текста или изображений.",
                assertThrows(IOException.class, () -> open("e.csv", "\n\n")).getMessage());
    }
}
