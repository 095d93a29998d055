/*
 * Converts an RTF byte array into one HTML section of a DocumentReader in a single pass over its characters.
 * Each '{' pushes a copy of the current RtfStyle, and the matching '}' restores it. Control words
 * either change that style or emit paragraph, line and table markup. Text collects in buffers and
 * is flushed as a styled span whenever a brace or control word might change the style. Hex picture
 * data is gathered per group and written as a data-URI image when the group closes. Size, nesting
 * and image limits raise IOException instead of producing partial output.
 */
package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.jsoup.nodes.Entities;

public abstract class RtfToHtml {
    /**
     * These limits cover input bytes, HTML length (checked after each control word), hex digits
     * per picture, and group nesting depth.
     */
    private static final int MAX_RTF_BYTES = 16 * 1024 * 1024;
    private static final int MAX_HTML_CHARS = 48 * 1024 * 1024;
    private static final int MAX_IMAGE_HEX_CHARS = 16 * 1024 * 1024;
    private static final int MAX_STATE_DEPTH = 128;

    /** Converts the supported RTF text subset to flow HTML. */
    public static void convert(DocumentReader book, byte[] data) throws IOException {
        if (data.length > MAX_RTF_BYTES) throw new IOException("RTF exceeds reader limits");
        // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so raw bytes survive and
        // are re-decoded later with the document charset.
        String rtf = new String(data, StandardCharsets.ISO_8859_1);
        if (!rtf.startsWith("{\\rtf")) throw new IOException("Invalid RTF header");
        ArrayDeque<RtfStyle> styles = new ArrayDeque<>();
        RtfStyle style = new RtfStyle();
        // windows-1252 is used until an \ansicpg control word picks another charset.
        Charset charset = Charset.forName("windows-1252");
        StringBuilder html = new StringBuilder();
        StringBuilder text = new StringBuilder();
        StringBuilder image = new StringBuilder();
        // Bytes from \'hh escapes and plain characters gather here so that a multi-byte sequence,
        // such as UTF-8 under \ansicpg65001, decodes as a whole.
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        int index = 0;
        int skipUnicode = 0;
        // These flags record which HTML elements are open, so that later control words and the end
        // of input can close them.
        boolean row = false, cell = false, paragraph = false, table = false;
        while (index < rtf.length()) {
            char ch = rtf.charAt(index++);
            // Text is flushed before every brace and every control word except \'hh. This lets
            // escaped bytes keep accumulating, and it writes the text with the style that applied
            // before the change.
            if (ch == '{' || ch == '}' || (ch == '\\' && (index >= rtf.length() || rtf.charAt(index) != '\''))) {
                if (escaped.size() > 0) { text.append(new String(escaped.toByteArray(), charset)); escaped.reset(); }
                if (text.length() > 0) {
                    // Text inside a table row with no open cell gets a <td> first.
                    if (table && !cell) { html.append("<td>"); cell = true; }
                    if (!paragraph) { html.append("<p style=\"text-align:").append(style.align).append("\">"); paragraph = true; }
                    appendRun(html, text, style);
                    text.setLength(0);
                }
            }
            if (ch == '{') {
                if (styles.size() >= MAX_STATE_DEPTH) throw new IOException("RTF nesting limit exceeded");
                // A snapshot is pushed rather than the live object, because the live style keeps
                // changing inside the group.
                RtfStyle saved = new RtfStyle();
                saved.suppressed = style.suppressed;
                saved.bold = style.bold;
                saved.italic = style.italic;
                saved.underline = style.underline;
                saved.strike = style.strike;
                saved.inPicture = style.inPicture;
                saved.starPending = style.starPending;
                saved.ucSkip = style.ucSkip;
                saved.fontSize = style.fontSize;
                saved.align = style.align;
                saved.imageType = style.imageType;
                styles.push(saved);
                // \* only counts directly after the '{' of its own group, so a pending flag is
                // cleared on entering a new group. The pushed snapshot keeps its old value.
                style.starPending = false;
                continue;
            }
            if (ch == '}') {
                if (styles.isEmpty()) throw new IOException("Unbalanced RTF groups");
                RtfStyle restored = styles.pop();
                // The picture ends when the group that set inPicture closes. An even-length hex
                // string is decoded in pairs, so "a1b2" gives 2 bytes. Odd lengths, suppressed
                // groups or an unknown blip type discard the data.
                if (style.inPicture && !restored.inPicture) {
                    if (!style.suppressed && !style.imageType.isEmpty() && image.length() > 0 && image.length() % 2 == 0) {
                        try {
                            byte[] bytes = new byte[image.length() / 2];
                            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(image.substring(i * 2, i * 2 + 2), 16);
                            html.append("<img src=\"data:image/").append(style.imageType).append(";base64,").append(Base64.getEncoder().encodeToString(bytes)).append("\">");
                        } catch (NumberFormatException exception) { throw new IOException("Invalid RTF image", exception); }
                    }
                    image.setLength(0);
                }
                // Restoring the snapshot undoes all style changes made inside the group, including
                // suppression and picture mode.
                style = restored;
                continue;
            }
            if (ch == '\\') {
                // A backslash at the very end of the input stops parsing.
                if (index >= rtf.length()) break;
                char next = rtf.charAt(index++);
                if (next == '\'') {
                    if (index + 2 > rtf.length()) throw new IOException("Incomplete RTF escape");
                    try {
                        int value = Integer.parseInt(rtf.substring(index, index + 2), 16); index += 2;
                        if (skipUnicode > 0) { skipUnicode--; continue; }
                        if (!style.suppressed && !style.inPicture) escaped.write(value);
                    } catch (NumberFormatException exception) { throw new IOException("Invalid RTF escape", exception); }
                    continue;
                }
                // Control symbols are a backslash followed by one non-letter. Only the escaped
                // braces and backslash, \~, \_ and \- produce text.
                if (!Character.isLetter(next)) {
                    // \* marks the next control word's group as an ignorable destination.
                    if (next == '*') style.starPending = true;
                    else if (skipUnicode > 0) skipUnicode--;
                    else if (!style.suppressed && !style.inPicture) {
                        if (next == '\\' || next == '{' || next == '}') text.append(next);
                        else if (next == '~') text.append('\u00A0');
                        else if (next == '_') text.append('\u2011');
                        else if (next == '-') text.append('\u00AD');
                    }
                    continue;
                }
                // letterStart includes the letter already read into next.
                int letterStart = index - 1;
                while (index < rtf.length() && Character.isLetter(rtf.charAt(index))) index++;
                String word = rtf.substring(letterStart, index);
                boolean hasParameter = false;
                int sign = 1;
                if (index < rtf.length() && rtf.charAt(index) == '-') { sign = -1; index++; }
                int digitStart = index;
                while (index < rtf.length() && Character.isDigit(rtf.charAt(index))) index++;
                // Without digits the parameter is 1, so \b turns bold on while \b0 turns it off.
                int parameter = 1;
                if (index > digitStart) {
                    // A digit run too long for an int raises NumberFormatException, which becomes
                    // an IOException.
                    try { parameter = sign * Integer.parseInt(rtf.substring(digitStart, index)); hasParameter = true; }
                    catch (NumberFormatException exception) { throw new IOException("Invalid RTF number", exception); }
                }
                // A single space after a control word only ends that word and is not text.
                if (index < rtf.length() && rtf.charAt(index) == ' ') index++;
                if (word.equals("bin")) {
                    // \binN skips N raw bytes, and N must fit within the remaining input.
                    if (!hasParameter || parameter < 0 || parameter > rtf.length() - index) throw new IOException("Invalid RTF binary block");
                    index += parameter;
                    continue;
                }
                // Destinations, and words after \* other than fldrslt, suppress the rest of the
                // group. fldrslt holds a field's visible result, so it stays unsuppressed.
                if (DESTINATIONS.contains(word) || (style.starPending && !word.equals("fldrslt"))) { style.suppressed = true; style.starPending = false; }
                // Starts collecting hex digits for a new picture.
                if (word.equals("pict")) { style.inPicture = true; image.setLength(0); continue; }
                if (style.inPicture) {
                    // Inside a picture, only the blip words matter: they set the data-URI type.
                    // Every other word is ignored.
                    if (word.equals("pngblip")) style.imageType = "png"; if (word.equals("jpegblip")) style.imageType = "jpeg";
                    continue;
                }
                if (style.suppressed) continue;
                switch (word) {
                    // \par closes the paragraph. The next text opens a new one with the alignment
                    // current at that time.
                    case "par": if (paragraph) { html.append("</p>"); paragraph = false; } break;
                    case "line": text.append('\n'); break;
                    case "tab": text.append('\u2003'); break;
                    // 24 half-points is the base size, which appendRun renders as 1em.
                    case "plain": style.bold = style.italic = style.underline = style.strike = false; style.fontSize = 24; break;
                    case "b": style.bold = parameter != 0; break; case "i": style.italic = parameter != 0; break;
                    case "u": text.append((char) parameter); skipUnicode = style.ucSkip; break;
                    case "ul": style.underline = parameter != 0; break; case "ulnone": style.underline = false; break; case "strike": style.strike = parameter != 0; break;
                    // The size is clamped to 12 to 96 half-points, so \fs200 becomes 96, which is
                    // 4em.
                    case "fs": style.fontSize = Math.max(12, Math.min(96, parameter)); break; case "qc": style.align = "center"; break;
                    case "qj": style.align = "justify"; break; case "qr": style.align = "right"; break; case "ql": style.align = "left"; break;
                    case "uc": style.ucSkip = Math.max(0, Math.min(16, parameter)); break;
                    // Code page 65001 means UTF-8. Other values map to windows-N, and unknown
                    // names fall back to windows-1252.
                    case "ansicpg": try { charset = Charset.forName(parameter == 65001 ? "UTF-8" : "windows-" + parameter); } catch (Exception ignored) { charset = Charset.forName("windows-1252"); } break;
                    case "emdash": text.append('\u2014'); break; case "endash": text.append('\u2013'); break;
                    case "lquote": text.append('\u2018'); break; case "rquote": text.append('\u2019'); break;
                    case "ldblquote": text.append('\u201C'); break; case "rdblquote": text.append('\u201D'); break; case "bullet": text.append("\u2022 "); break;
                    // \pard closes a table only when no row is open, so \pard inside a row keeps
                    // the table going.
                    case "pard": if (table && !row) { html.append("</table>"); table = false; } style.align = "left"; break;
                    // Starts a row. It closes any open paragraph and any unfinished previous row,
                    // and opens the table on first use.
                    case "trowd": if (paragraph) { html.append("</p>"); paragraph = false; } if (!table) { html.append("<table>"); table = true; } if (row) html.append("</tr>"); html.append("<tr>"); cell = false; row = true; break;
                    // An empty cell still produces a <td></td> pair, so the columns stay aligned.
                    case "cell": if (paragraph) { html.append("</p>"); paragraph = false; } if (!cell) html.append("<td>"); html.append("</td>"); cell = false; break;
                    case "row": if (paragraph) { html.append("</p>"); paragraph = false; } if (cell) { html.append("</td>"); cell = false; } if (row) html.append("</tr>"); row = false; break;
                    case "page": if (paragraph) { html.append("</p>"); paragraph = false; } break;
                }
                if (html.length() > MAX_HTML_CHARS) throw new IOException("RTF output limit exceeded");
                continue;
            }
            // Raw line breaks in the source are formatting, not text.
            if (ch == '\r' || ch == '\n') continue;
            if (skipUnicode > 0) { skipUnicode--; continue; }
            if (style.inPicture) {
                // Non-hex characters inside picture data, such as spaces, and a suppressed
                // subgroup's text are ignored.
                if (Character.digit(ch, 16) >= 0 && !style.suppressed) {
                    if (image.length() >= MAX_IMAGE_HEX_CHARS) throw new IOException("RTF image too large");
                    image.append(ch);
                }
                continue;
            }
            // Plain characters go through escaped as bytes so they decode with the current
            // charset.
            if (!style.suppressed) escaped.write(ch & 0xFF);
        }
        // Any group still open at the end of input means the input is truncated.
        if (!styles.isEmpty()) throw new IOException("Truncated RTF");
        if (escaped.size() > 0) text.append(new String(escaped.toByteArray(), charset));
        // Trailing text is written with the final style. Open elements are then closed from
        // innermost to outermost.
        appendRun(html, text, style);
        if (paragraph) html.append("</p>");
        if (cell) html.append("</td>");
        if (row) html.append("</tr>");
        if (table) html.append("</table>");
        book.sections.add(new BookSection("RTF", html.toString()));
    }

    /**
     * Writes text as one span sized relative to 24 half-points, so a fontSize of 36 gives 1.5em.
     * The tags close in the reverse order they opened, which keeps them properly nested.
     * Suppressed text, picture text and empty text produce nothing.
     */
    public static void appendRun(StringBuilder html, StringBuilder text, RtfStyle style) {
        if (style.suppressed || style.inPicture || text.length() == 0) return;
        html.append("<span style=\"font-size:").append(style.fontSize / 24.0).append("em\">");
        if (style.bold) html.append("<strong>"); if (style.italic) html.append("<em>"); if (style.underline) html.append("<u>"); if (style.strike) html.append("<del>");
        // Text is HTML-escaped before line breaks become <br>, so the inserted tags themselves are
        // not escaped.
        html.append(Entities.escape(text.toString()).replace("\n", "<br>"));
        if (style.strike) html.append("</del>"); if (style.underline) html.append("</u>"); if (style.italic) html.append("</em>"); if (style.bold) html.append("</strong>");
        html.append("</span>");
    }

    /**
     * These control words start groups whose content is metadata rather than body text. Their
     * output is suppressed until the group closes.
     */
    public static final HashSet<String> DESTINATIONS = new HashSet<>(Arrays.asList("fonttbl", "colortbl", "stylesheet", "info", "generator", "object", "objdata", "fldinst", "filetbl", "listtable", "listoverridetable", "datastore", "xmlnstbl", "themedata", "colorschememapping", "header", "footer", "headerl", "headerr", "footerl", "footerr"));
}
