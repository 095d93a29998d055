/*
 * Texts for messages and dialogs, and the HTML and JavaScript strings the reader view is given.
 * Messages are written in Russian in the code and pass through StringMapper, the app's
 * replaceable translation hook.
 */
package app.messages;

import android.content.Context;

import app.reader.DocumentOpener;
import app.reader.OfficeConverter;
import app.reader.StringMapper;
import app.render.util.ContentUtils;
import context.Hyphenator;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DialogMessages {
    private static final Pattern WORD = Pattern.compile("[\\p{IsCyrillic}]{4,}");

    private DialogMessages() {}

    public static String localize(Context context, String text) {
        return StringMapper.map(text);
    }

    // A JavaScript string literal for evaluateJavascript, quotes included.
    public static String quote(String text) {
        return JSONObject.quote(text);
    }

    /**
     * Prepares one section for the reader view: each paragraph gets its language (language is the
     * book's own, used where the markup names none), and when hyphenate is set, Cyrillic words
     * in Russian text outside pre and code get soft hyphens from the shared Hyphenator.
     */
    public static String prepareHtml(String html, String language, boolean hyphenate) {
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        OfficeConverter.assignLanguages(doc.body(), language);
        Hyphenator hyphenator = OfficeConverter.hyphenator;
        if (hyphenate && hyphenator != null) {
            for (Element element : doc.body().getAllElements()) {
                if (!element.is("[lang^=ru], [lang^=ru] *") || element.is("pre, code, pre *, code *")) continue;
                for (TextNode node : element.textNodes()) {
                    Matcher word = WORD.matcher(node.getWholeText());
                    StringBuilder out = new StringBuilder();
                    while (word.find()) word.appendReplacement(out, Matcher.quoteReplacement(hyphenator.hyphenate(word.group())));
                    word.appendTail(out);
                    node.text(out.toString());
                }
            }
        }
        return doc.body().html();
    }

    /**
     * Stores src under dst (its SHA-256 name, so an existing dst already holds the same content and
     * is reused), then opens dst. A dst this call created is deleted again when opening fails.
     */
    public static Object moveAndOpen(File src, File dst, DocumentOpener opener) throws IOException {
        boolean created = false;
        if (!dst.isFile()) {
            if (!src.renameTo(dst)) {
                try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                    ContentUtils.copyStream(in, out);
                } catch (IOException e) {
                    dst.delete();
                    throw e;
                }
            }
            created = true;
        }
        try {
            return opener.open(dst);
        } catch (IOException | RuntimeException | Error e) {
            if (created) dst.delete();
            throw e;
        }
    }
}
