package app.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.SearchContinuation;
import app.reader.SearchResult;
import binding.EntryBinder;
import kz.sellevex.pdf.DocumentSession;
import kz.sellevex.pdf.MainActivity;

/** Markdown, an empty table and page-text search through DocumentSession, as the reader opens and searches a book; theme colours. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownPdfUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentSession open(String name, String text) throws Exception {
        final File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new DocumentSession(file, name.substring(name.indexOf('.') + 1), tmp.newFolder(), false);
    }

    @Test
    public void rendersMarkdown() throws Exception {
        final DocumentSession session = open("a.md", "# Заголовок\n\n| a | b |\n|---|---|\n| 1 | ~~x~~ |\n\n"
                + "- [ ] сделать\n- [x] готово\n\n<script>x()</script>\n\n[l](javascript:alert(1)) [m](https://e.org)\n");
        assertEquals(1, session.pageCount);
        assertEquals("Markdown", session.book.sections.get(0).title);
        final String html = session.book.sections.get(0).html.replaceAll("\\n *", "");
        assertTrue(html, html.startsWith("<article class=\"markdown\"><h1>Заголовок</h1><table><thead>"));
        assertTrue(html, html.contains("<td><del>x</del></td>"));
        assertTrue(html, html.contains("<li class=\"md-task\">\u2610 сделать</li><li class=\"md-task\">\u2611 готово</li>"));
        assertTrue(html, html.contains("<p>&lt;script&gt;x()&lt;/script&gt;</p>"));
        assertTrue(html, html.contains("<a rel=\"nofollow\" href=\"\">l</a> <a rel=\"nofollow\" href=\"https://e.org\">m</a>"));
        session.close();
    }

    @Test
    public void emptyTableHasNoPages() {
        assertEquals("В документе нет доступного текста или изображений.",
                assertThrows(IOException.class, () -> open("e.csv", "\n\n")).getMessage());
    }

    @Test
    public void findsTextInPages() throws Exception {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++) text.append("строка номер ").append(i).append('\n');
        text.append("Искомое   сло\u00adВО тут\n");
        final DocumentSession session = open("a.txt", text.toString());
        assertEquals(2, session.pageCount);
        final SearchContinuation go = new SearchContinuation(
                Robolectric.buildActivity(MainActivity.class).get(), new AtomicBoolean(), 0);
        final List<SearchResult> found = MarkdownPdfUtils.findMatchesInPages(
                new EntryBinder(session), session.pageCount, "искомое слово", go);
        assertEquals(1, found.size());
        final SearchResult hit = found.get(0);
        assertEquals(1, hit.page);
        assertTrue(hit.text, hit.text.startsWith("…") && hit.text.endsWith("Искомое слоВО тут"));
        assertEquals("Искомое слоВО", hit.text.substring(hit.start, hit.end));
        assertTrue(MarkdownPdfUtils.findMatchesInPages(new EntryBinder(session), session.pageCount, " \u00ad ", go).isEmpty());
        assertTrue(session.containsText(go));
        session.close();
    }

    @Test
    public void themeFollowsStoredModeOrSystem() {
        RuntimeEnvironment.setQualifiers("+night");
        final Context context = RuntimeEnvironment.getApplication();
        final android.content.SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        assertFalse(MarkdownPdfUtils.isDarkTheme(context));
        prefs.edit().putBoolean("darkTheme", true).commit();
        assertEquals(2, MarkdownPdfUtils.getThemeMode(context));
        assertEquals(Color.parseColor("#eeeeea"), MarkdownPdfUtils.getTextColor(context));
        prefs.edit().putInt("themeMode", 1).commit();
        assertEquals(Color.parseColor("#f8f8f4"), MarkdownPdfUtils.getBackgroundColor(context));
        prefs.edit().putInt("themeMode", 0).commit();
        assertTrue(MarkdownPdfUtils.isDarkTheme(context));
    }
}
