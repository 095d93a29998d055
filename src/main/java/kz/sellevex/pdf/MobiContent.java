/*
 * Turns a Kindle file into reader chapters. Native code returns a flat array of alternating names
 * and bytes, and every pair is indexed by name. Each part* entry is then parsed as HTML, has its
 * images inlined from that index, and is appended to the document's sections under a title.
 */
package kz.sellevex.pdf;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Document;

import java.util.Base64;

import org.jsoup.parser.Parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.reader.BookSection;
import app.reader.DocumentReader;

import app.messages.DialogMessages;

abstract class MobiContent {
    static {
        System.loadLibrary("umai_mobi");
    }

    /** Adds one chapter per HTML part of a Kindle book of at most 64 MB, with its images inlined as data URIs. */
    public static void loadChapters(DocumentReader document, File source) throws IOException {
        var sections = document.sections;
        // The size check runs before the native read, so an oversized file is rejected without
        // being read.
        if (source.length() > 64L * 1024L * 1024L) throw new IOException("Kindle book exceeds 64 MB");
        byte[][] parts = readNative(source.getAbsolutePath());
        Map<String, byte[]> resources = new HashMap<>();
        // Even indices hold UTF-8 names and the next odd index holds that entry's bytes, so text
        // parts and images share one lookup map.
        for (int index = 0; index < parts.length; index += 2) {
            resources.put(new String(parts[index], StandardCharsets.UTF_8), parts[index + 1]);
        }
        // Every text record is parsed on its own.
        for (int index = 0; index < parts.length; index += 2) {
            String name = new String(parts[index], StandardCharsets.UTF_8);
            if (!name.startsWith("part")) continue;
            ByteArrayInputStream stream = new ByteArrayInputStream(parts[index + 1]);
            Document content = Jsoup.parse(stream, null, "",
                    Parser.htmlParser());
            content.select("script,style,iframe,object,embed,form,metadata").remove();
            for (var img : content.select("img")) {
                String resourceName = img.attr("src");
                // Only the text after the last slash is the key, so "../images/a.gif" looks up
                // "a.gif".
                resourceName = resourceName.substring(resourceName.lastIndexOf('/') + 1);
                byte[] data = resources.get(resourceName);
                // An image whose name has no entry in the map is never given a data URI, and the
                // loop moves on to the next image.
                if (data == null) {
                    img.removeAttr("src");
                    continue;
                }
                // The extension becomes the image subtype, with jpg mapped to jpeg: "cover.jpg"
                // yields "data:image/jpeg;base64,...".
                String extension = resourceName.substring(resourceName.lastIndexOf('.') + 1);
                img.attr("src", "data:image/"
                        + (extension.equals("jpg") ? "jpeg" : extension)
                        + ";base64,"
                        + Base64.getEncoder().encodeToString(data));
            }
            String title = content.select("h1,h2,h3,title").text();
            // Untitled parts are numbered by position, so with two sections already present the
            // fallback is "Chapter 3".
            if (title.isEmpty()) title = "Chapter " + (sections.size() + 1);
            sections.add(new BookSection(title, DialogMessages.prepareHtml(content.body().html(), "", false)));
        }
    }

    private static native byte[][] readNative(String path);
}
