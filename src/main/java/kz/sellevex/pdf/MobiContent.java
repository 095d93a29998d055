/*
 * Turns a Kindle file into reader chapters. Native code returns a flat array of alternating names
 * and bytes, and every pair is indexed by name. Each part* entry is then parsed as HTML, has its
 * images inlined from that index, and is appended to the document's sections under a title.
 */
package kz.sellevex.pdf;

import h5.i_2;

import i5.g_2;

import java.util.Base64;

import j5.b0;
import j5.c_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.reader.BookSection;
import app.reader.DocumentReader;

import util.DialogMessages;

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
            Pattern pattern = g5.a_2.a;
            g_2 content = g5.a_2.c(new h5.a_2(new i_2(stream)),
                    new b0(new c_2()));
            content.h0("script,style,iframe,object,embed,form,metadata").b();
            for (var img : content.h0("img")) {
                String resourceName = img.c("src");
                // Only the text after the last slash is the key, so "../images/a.gif" looks up
                // "a.gif".
                resourceName = resourceName.substring(resourceName.lastIndexOf('/') + 1);
                byte[] data = resources.get(resourceName);
                // An image whose name has no entry in the map is never given a data URI, and the
                // loop moves on to the next image.
                if (data == null) {
                    if (img.r()) {
                        int attribute = img.e().m("src");
                        if (attribute != -1) img.e().p(attribute);
                    }
                    continue;
                }
                // The extension becomes the image subtype, with jpg mapped to jpeg: "cover.jpg"
                // yields "data:image/jpeg;base64,...".
                String extension = resourceName.substring(resourceName.lastIndexOf('.') + 1);
                img.d("src", "data:image/"
                        + (extension.equals("jpg") ? "jpeg" : extension)
                        + ";base64,"
                        + Base64.getEncoder().encodeToString(data));
            }
            String title = content.h0("h1,h2,h3,title").c();
            // Untitled parts are numbered by position, so with two sections already present the
            // fallback is "Chapter 3".
            if (title.isEmpty()) title = "Chapter " + (sections.size() + 1);
            sections.add(new BookSection(title, DialogMessages.format(content.l0().b0(), "", false)));
        }
    }

    private static native byte[][] readNative(String path);
}
