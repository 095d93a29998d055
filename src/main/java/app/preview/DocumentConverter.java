/*
 * Turns documents that have no converter of their own into reader sections: an HTML page
 * (cleaned as EPUB chapters are), CSV/TSV text as tables, OpenDocument text, sheets and slides
 * from content.xml, and the image list of a folder picked through the document tree.
 */
package app.preview;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Safelist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipFile;

import app.reader.DocumentReader;
import app.reader.FileNameUtil;
import app.reader.SvgSanitizer;
import app.reader.UriName;

public final class DocumentConverter {
    /** Rows per CSV section. */
    static final int CSV_ROWS = 500;

    private DocumentConverter() {
    }

    /**
     * Scripts, forms and links go, as in EPUB chapters; inline SVG becomes an image first. The
     * title is the first h1-h3, else the page title.
     */
    public static void renderHtml(DocumentReader reader, String html) {
        final Document doc = Jsoup.parse(SvgSanitizer.stripSvgPrefixes(html));
        SvgSanitizer.replaceSvgWithImages(doc);
        final Element heading = doc.selectFirst("h1,h2,h3");
        final String title = heading != null && !heading.text().isEmpty() ? heading.text() : doc.title();
        final Safelist safety = Safelist.relaxed().addTags("span")
                .addAttributes(":all", "id", "class", "lang", "xml:lang", "dir")
                .removeAttributes("a", "href").addAttributes("img", "src", "class")
                .addProtocols("img", "src", "data");
        reader.addChunked(title, Jsoup.clean(doc.body().html(), "", safety,
                new Document.OutputSettings().prettyPrint(false)));
    }

    /**
     * Quoted fields may hold the delimiter, doubled quotes and line breaks. Each section is one
     * table of up to CSV_ROWS rows, titled "CSV · n" or "TSV · n".
     */
    public static void renderCsv(DocumentReader reader, String text, char delimiter) {
        final String name = delimiter == '\t' ? "TSV · " : "CSV · ";
        final StringBuilder table = new StringBuilder();
        StringBuilder row = new StringBuilder();
        final StringBuilder field = new StringBuilder();
        int rows = 0;
        boolean quoted = false, any = false;
        for (int i = 0; i <= text.length(); i++) {
            final char ch = i < text.length() ? text.charAt(i) : '\n';
            // an unclosed quote ends with the text
            if (quoted && i < text.length()) {
                if (ch != '"') field.append(ch);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"') field.append(text.charAt(i++));
                else quoted = false;
            } else if (ch == '"' && field.length() == 0) {
                quoted = any = true;
            } else if (ch == delimiter || ch == '\n') {
                row.append("<td>").append(Entities.escape(field.toString())).append("</td>");
                field.setLength(0);
                if (ch == '\n') {
                    if (any || row.length() > 9) {
                        table.append("<tr>").append(row).append("</tr>");
                        if (++rows % CSV_ROWS == 0) addTable(reader, name, table);
                    }
                    row = new StringBuilder();
                    any = false;
                }
            } else if (ch != '\r') {
                field.append(ch);
                any = true;
            }
        }
        if (table.length() > 0) addTable(reader, name, table);
    }

    static void addTable(DocumentReader reader, String name, StringBuilder rows) {
        reader.addSection(name + (reader.sections.size() + 1), "<table class=\"csv\">" + rows + "</table>");
        rows.setLength(0);
    }

    /**
     * odt gives one "Документ" section, ods one per sheet (named as the sheet), odp one per
     * slide (titled by its title frame), all from content.xml; pictures in the package are inlined.
     */
    public static void renderOpenDocument(DocumentReader reader, ZipFile zip, String type) throws IOException {
        final Element body = DocumentReader.firstChild(
                DocumentReader.parseXml(reader.readEntry(zip, "content.xml")), "body");
        if (body == null) throw new IOException("В документе нет содержимого.");
        if (type.equals("odt")) {
            final StringBuilder html = new StringBuilder();
            convert(reader, zip, body, html, 0);
            reader.addChunked("Документ", html.toString());
            return;
        }
        final boolean sheets = type.equals("ods");
        for (Element part : DocumentReader.childrenNamed(body, sheets ? "table" : "page")) {
            if (sheets && part.parent() != null && !DocumentReader.localName(part.parent()).equals("spreadsheet")) continue;
            final StringBuilder html = new StringBuilder();
            convert(reader, zip, part, html, 0);
            // a sheet with no filled cell adds no section
            if (html.toString().equals("<table></table>")) continue;
            String name = DocumentReader.attrValue(part, "name");
            // A slide is titled by its title frame when it has one.
            if (!sheets) for (Element frame : DocumentReader.childrenNamed(part, "frame")) {
                if (DocumentReader.attrValue(frame, "class").equals("title") && !frame.text().trim().isEmpty()) {
                    name = frame.text();
                    break;
                }
            }
            reader.addSection(name.isEmpty() ? (sheets ? "Лист " : "Слайд ") + (reader.sections.size() + 1) : name,
                    html.toString());
        }
    }

    /** Maps one OpenDocument node to HTML. */
    static void convert(DocumentReader reader, ZipFile zip, Node node, StringBuilder html, int depth) throws IOException {
        if (depth > 128) throw new IOException("Слишком глубокая вложенность документа.");
        if (node instanceof TextNode text) {
            html.append(Entities.escape(text.getWholeText()));
            return;
        }
        if (!(node instanceof Element el)) return;
        final String name = DocumentReader.localName(el);
        String tag;
        switch (name) {
            case "h" -> {
                final String level = DocumentReader.attrValue(el, "outline-level");
                tag = "h" + (level.matches("[1-6]") ? level : "2");
            }
            case "p" -> tag = "p";
            case "span" -> tag = "span";
            case "list" -> tag = "ul";
            case "list-item" -> tag = "li";
            case "table" -> tag = "table";
            case "table-row" -> tag = "tr";
            case "table-cell", "covered-table-cell" -> tag = "td";
            case "s" -> {
                final String count = DocumentReader.attrValue(el, "c");
                // no-break spaces, so HTML keeps them all
                for (int i = count.matches("[1-9][0-9]{0,2}") ? Integer.parseInt(count) : 1; i > 0; i--) html.append('\u00a0');
                return;
            }
            case "tab" -> {
                html.append('\t');
                return;
            }
            case "line-break" -> {
                html.append("<br>");
                return;
            }
            case "image" -> {
                final String href = DocumentReader.attrValue(el, "href");
                if (href.isEmpty() || href.contains(":")) return;
                final String data = reader.inlineImage(zip, DocumentReader.resolvePath("", href));
                if (!data.isEmpty()) html.append("<img src=\"").append(data).append("\">");
                return;
            }
            case "annotation", "notes", "tracked-changes", "forms", "sequence-decls", "table-columns", "table-column" -> {
                return;
            }
            default -> tag = null;
        }
        final int start = html.length();
        if (tag != null) html.append('<').append(tag).append('>');
        for (Node child : el.childNodes()) convert(reader, zip, child, html, depth + 1);
        if (tag == null) return;
        html.append("</").append(tag).append('>');
        // Sheets repeat rows and cells up to the sheet's end; blank ones at a row's or table's
        // end are dropped, the rest repeat at most 100 times.
        if (tag.equals("tr") || tag.equals("table")) {
            final String blank = tag.equals("tr") ? "<td></td></tr>" : "<tr></tr></table>";
            final String inner = blank.substring(0, blank.lastIndexOf("</"));
            while (html.length() - start > blank.length() && html.indexOf(blank, html.length() - blank.length()) >= 0) {
                html.replace(html.length() - blank.length(), html.length() - blank.length() + inner.length(), "");
            }
        }
        if (tag.equals("tr") || tag.equals("td")) {
            final String one = html.substring(start);
            int repeat = 1;
            try {
                repeat = Integer.parseInt(DocumentReader.attrValue(el,
                        tag.equals("tr") ? "number-rows-repeated" : "number-columns-repeated"));
            } catch (NumberFormatException ignored) {
            }
            for (int i = Math.min(repeat, 100); i > 1; i--) html.append(one);
        }
        if (html.length() > 50331648) throw new IOException("Документ слишком большой для лёгкого режима чтения.");
    }

    /**
     * Lists the images (the types the reader opens) directly in a folder tree picked with
     * ACTION_OPEN_DOCUMENT_TREE, sorted by name; each entry holds the document Uri and name.
     */
    public static ArrayList<UriName> listFolderImages(ContentResolver resolver, Uri tree) throws IOException {
        final Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        final ArrayList<UriName> files = new ArrayList<>();
        try (Cursor cursor = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
            if (cursor == null) throw new IOException("Папка недоступна.");
            while (cursor.moveToNext()) {
                final String name = String.valueOf(cursor.getString(1));
                if (FileNameUtil.isImageType(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                    files.add(new UriName(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                            name));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Папка недоступна.", e);
        }
        files.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name));
        return files;
    }
}
