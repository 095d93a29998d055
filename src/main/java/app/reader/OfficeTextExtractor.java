/*
 * Turns Office Open XML packages into HTML sections of a DocumentReader for a simplified read-only view.
 * PPTX slides and XLSX sheets are the input. Each extractor reads the main part from the zip and
 * resolves child parts through its relationship file, using loadRelationships and getRelationId.
 * It then renders each slide or sheet to HTML and passes it to book.addSection, in document order.
 * Both extractors enforce hard count and size limits and throw IOException with a user-facing
 * message when a part is missing, malformed or too large. The shared helpers findChild,
 * extractText and paragraphHtml are used for both formats.
 */
package app.reader;

import java.time.LocalDate;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public abstract class OfficeTextExtractor {
    /**
     * Matches an A1-style reference split into column letters (1–3) and a row number with no
     * leading zero (1–7 digits). For example, "AB12" yields groups "AB" and "12", while "A0" and
     * "A012" do not match.
     */
    public static final Pattern CELL_REF_PATTERN =
            Pattern.compile("([A-Za-z]{1,3})([1-9][0-9]{0,6})");

    /**
     * Slides are taken in the order of the sldId list in presentation.xml, not in zip entry order.
     * Each slide's r:id is resolved to a part path, and that part is rendered shape by shape. A
     * slide limit of 2000 and a missing slide or spTree both abort the whole extraction rather
     * than skipping the slide.
     */
    public static void extractPresentation(DocumentReader book, ZipFile zip) throws IOException {
        Document presentation = DocumentReader.parseXml(book.readEntry(zip, "ppt/presentation.xml"));
        if (DocumentReader.firstChild(presentation, "presentation") == null) {
            throw new IOException("Неверная структура PPTX.");
        }
        // These relationships map the r:id of each sldId to a slide part path such as
        // ppt/slides/slide1.xml.
        var rels = loadRelationships(book, zip, "ppt/presentation.xml");
        ArrayList<Element> slideIds = DocumentReader.childrenNamed(presentation, "sldId");
        if (slideIds.size() > 2000) {
            throw new IOException("В презентации слишком много слайдов.");
        }
        int slideNumber = 0;
        for (Element slideId : slideIds) {
            String target = rels.get(getRelationId(slideId));
            if (target == null) {
                throw new IOException("Не найден слайд PPTX.");
            }
            Document slide = DocumentReader.parseXml(book.readEntry(zip, target));
            Element spTree = DocumentReader.firstChild(slide, "spTree");
            if (spTree == null) {
                throw new IOException("Повреждён слайд PPTX.");
            }
            // Each slide has its own relationship file, needed to resolve picture embed ids inside
            // that slide.
            var slideRels = loadRelationships(book, zip, target);
            String title = "";
            // Only the first shape whose placeholder type is title or ctrTitle supplies the
            // section title. The search stops there, so later title placeholders are ignored.
            for (Element shape : DocumentReader.childrenNamed(spTree, "sp")) {
                Element ph = DocumentReader.firstChild(shape, "ph");
                if (ph != null && Arrays.asList("title", "ctrTitle").contains(ph.attr("type"))) {
                    title = extractText(DocumentReader.firstChild(shape, "txBody"));
                    break;
                }
            }
            String name = StringMapper.map("Слайд ");
            // The counter starts at 1 and counts every slide, including hidden ones, so section
            // names match the slide's position in the deck.
            slideNumber++;
            name += slideNumber;
            if (!title.isEmpty()) {
                name += " · " + title;
            }
            // Only a show attribute of exactly "0" marks the slide as hidden; a missing attribute
            // leaves the name unchanged.
            if ("0".equals(DocumentReader.attrValue(DocumentReader.firstChild(slide, "sld"), "show"))) {
                name += StringMapper.map(" (скрытый)");
            }
            StringBuilder body = new StringBuilder();
            for (Element shape : spTree.children()) {
                body.append(renderShape(book, zip, shape, slideRels, 0));
            }
            if (body.length() == 0) {
                body.append(StringMapper.map("<p>На слайде нет поддерживаемого содержимого.</p>"));
            }
            // The note and the opening article tag are inserted only after the empty check, so an
            // empty slide still gets its placeholder paragraph wrapped inside the article.
            body.insert(0, StringMapper.map("<p class='office-note'>Упрощённый просмотр слайда: текст, изображения и таблицы. Расположение объектов и оформление могут отличаться от PowerPoint; анимация и видео не воспроизводятся.</p><article class='slide-content'>"));
            body.append("</article>");
            book.addSection(name, body.toString());
        }
    }

    /**
     * Dispatches on the shape's local name and returns an HTML fragment. Unknown kinds return an
     * empty string, so they add nothing to the slide. Pictures degrade to a bracketed notice
     * instead of failing the slide. Group shapes recurse, so depth counts the nesting of grpSp
     * elements.
     */
    public static String renderShape(DocumentReader book, ZipFile zip, Element shape, HashMap<String, String> rels, int depth)
            throws IOException {
        // Nesting deeper than 64 groups throws, which bounds recursion on crafted or pathological
        // files.
        if (depth > 64) {
            throw new IOException("Слишком сложная группировка объектов PPTX.");
        }
        switch (DocumentReader.localName(shape)) {
            case "sp": {
                Element body = findChild(shape, "txBody");
                if (body == null) {
                    return "";
                }
                Element ph = DocumentReader.firstChild(shape, "ph");
                // Title placeholders render their paragraphs as h2 instead of p.
                boolean title = ph != null && Arrays.asList("title", "ctrTitle").contains(ph.attr("type"));
                StringBuilder html = new StringBuilder();
                for (Element paragraph : body.children()) {
                    if (DocumentReader.localName(paragraph).equals("p")) {
                        html.append(paragraphHtml(paragraph, title));
                    }
                }
                return html.toString();
            }
            case "pic": {
                // The blip embed id is looked up in the slide's relationships. External targets
                // were dropped by loadRelationships, so they land in the "external or unsupported"
                // branch.
                String rid = DocumentReader.attrValue(DocumentReader.firstChild(shape, "blip"), "embed");
                String path = rels.get(rid);
                if (path == null) {
                    return StringMapper.map("<p>[Внешнее или неподдерживаемое изображение]</p>");
                }
                try {
                    // An empty result from inlineImage is treated as an unsupported format, while
                    // an IOException becomes an "unavailable" notice. Either way, one bad image
                    // never aborts the slide.
                    String src = book.inlineImage(zip, path);
                    return src.isEmpty()
                            ? StringMapper.map("<p>[Формат изображения не поддерживается]</p>")
                            : "<p><img src=\"" + src + StringMapper.map("\" alt=\"Иллюстрация слайда\"></p>");
                } catch (IOException e) {
                    return StringMapper.map("<p>[Изображение недоступно]</p>");
                }
            }
            case "grpSp": {
                StringBuilder html = new StringBuilder();
                for (Element child : shape.children()) {
                    html.append(renderShape(book, zip, child, rels, depth + 1));
                }
                return html.toString();
            }
            case "graphicFrame": {
                // Only graphic frames that contain a table are rendered; charts, SmartArt and
                // other objects get a notice. Table cells keep their paragraphs but lose spans and
                // merges.
                Element table = DocumentReader.firstChild(shape, "tbl");
                if (table == null) {
                    return StringMapper.map("<p>[Диаграмма, SmartArt или встроенный объект не отображается]</p>");
                }
                StringBuilder html = new StringBuilder("<table>");
                for (Element tr : table.children()) {
                    if (!DocumentReader.localName(tr).equals("tr")) {
                        continue;
                    }
                    html.append("<tr>");
                    for (Element tc : tr.children()) {
                        if (!DocumentReader.localName(tc).equals("tc")) {
                            continue;
                        }
                        html.append("<td>");
                        Element txBody = findChild(tc, "txBody");
                        if (txBody != null) {
                            for (Element p : txBody.children()) {
                                if (DocumentReader.localName(p).equals("p")) {
                                    html.append(paragraphHtml(p, false));
                                }
                            }
                        }
                        html.append("</td>");
                    }
                    html.append("</tr>");
                }
                return html.append("</table>").toString();
            }
            // mc:AlternateContent wrappers are not unwrapped, so their fallback content is never
            // rendered.
            case "AlternateContent":
                return StringMapper.map("<p>[Дополнительный объект слайда не отображается]</p>");
            default:
                return "";
        }
    }

    /**
     * Wraps one paragraph in h2 or p. It adds a bullet mark when the paragraph properties declare
     * buChar or buAutoNum, and emits br for line breaks. Text runs and fields become text with
     * optional strong and em wrappers. Other children are ignored.
     */
    public static String paragraphHtml(Element paragraph, boolean heading) {
        String tag = heading ? "h2" : "p";
        StringBuilder html = new StringBuilder("<" + tag + ">");
        Element properties = findChild(paragraph, "pPr");
        // findChild may return null when pPr is absent, and the result is passed straight to
        // DocumentReader.firstChild. A paragraph without properties therefore relies on firstChild accepting
        // null.
        if (DocumentReader.firstChild(properties, "buChar") != null || DocumentReader.firstChild(properties, "buAutoNum") != null) {
            html.append("• ");
        }
        for (Element node : paragraph.children()) {
            if (DocumentReader.localName(node).equals("br")) {
                html.append("<br>");
            } else if (DocumentReader.localName(node).equals("r") || DocumentReader.localName(node).equals("fld")) {
                String text = Entities.escape(extractText(node));
                Element runProperties = findChild(node, "rPr");
                // Bold and italic count only when the attribute is "1" or "true", so b="0" or a
                // missing rPr leaves the text plain. Bold is applied first, so a run that is both
                // becomes <em><strong>…</strong></em>.
                if (Arrays.asList("1", "true").contains(DocumentReader.attrValue(runProperties, "b"))) {
                    text = "<strong>" + text + "</strong>";
                }
                if (Arrays.asList("1", "true").contains(DocumentReader.attrValue(runProperties, "i"))) {
                    text = "<em>" + text + "</em>";
                }
                html.append(text);
            }
        }
        return html.append("</").append(tag).append(">").toString();
    }

    /**
     * Processing runs in stages. First the workbook and its relationships are parsed. Next the
     * shared strings and the number formats from styles are loaded. Then each sheet is parsed into
     * a sparse row and column map and rendered as an HTML table. The cell limit (100 000) and the
     * text budget (8 MiB of characters) are counted across the whole workbook, not per sheet.
     */
    public static void extractWorkbook(DocumentReader book, ZipFile zip) throws IOException {
        Document workbook = DocumentReader.parseXml(book.readEntry(zip, "xl/workbook.xml"));
        if (DocumentReader.firstChild(workbook, "workbook") == null) {
            throw new IOException("Неверная структура XLSX.");
        }
        var workbookRels = loadRelationships(book, zip, "xl/workbook.xml");
        // The 1904 flag changes both the base date and the serial handling in formatCellValue for
        // every sheet.
        boolean date1904 = Arrays.asList("1", "true")
                .contains(DocumentReader.attrValue(DocumentReader.firstChild(workbook, "workbookPr"), "date1904"));
        ArrayList<String> sharedStrings = new ArrayList<>();
        String sharedStringsPath = "xl/sharedStrings.xml";
        String stylesPath = "xl/styles.xml";
        // Default part paths are used unless workbook.xml.rels declares relationships whose Type
        // ends in /sharedStrings or /styles. A declared relationship replaces the default only if
        // its Id also resolved in workbookRels.
        if (zip.getEntry("xl/_rels/workbook.xml.rels") != null) {
            Document relationships = DocumentReader.parseXml(book.readEntry(zip, "xl/_rels/workbook.xml.rels"));
            for (Element relationship : DocumentReader.childrenNamed(relationships, "Relationship")) {
                if (relationship.attr("Type").endsWith("/sharedStrings")
                        && workbookRels.containsKey(relationship.attr("Id"))) {
                    sharedStringsPath = workbookRels.get(relationship.attr("Id"));
                }
                if (relationship.attr("Type").endsWith("/styles")
                        && workbookRels.containsKey(relationship.attr("Id"))) {
                    stylesPath = workbookRels.get(relationship.attr("Id"));
                }
            }
        }
        // Shared strings are stored by position. A cell of type "s" with value "3" therefore shows
        // the text of the fourth si element, including rich-text runs, which extractText
        // concatenates.
        if (zip.getEntry(sharedStringsPath) != null) {
            for (Element item : DocumentReader.childrenNamed(DocumentReader.parseXml(book.readEntry(zip, sharedStringsPath)), "si")) {
                if (sharedStrings.size() >= 100_000) {
                    throw new IOException("В XLSX слишком много строковых значений.");
                }
                sharedStrings.add(extractText(item));
            }
        }
        // styles is indexed by cell style index and holds that xf entry's numFmtId. An unparsable
        // numFmtId falls back to 0, the general format.
        ArrayList<Integer> styles = new ArrayList<>();
        Map<Integer, String> customFormats = new HashMap<>();
        if (zip.getEntry(stylesPath) != null) {
            Document stylesheet = DocumentReader.parseXml(book.readEntry(zip, stylesPath));
            // A custom format with an unparsable id is stored under -1, which no style can
            // reference through the styles list.
            for (Element numberFormat : DocumentReader.childrenNamed(stylesheet, "numFmt")) {
                int id = -1;
                try {
                    id = Integer.parseInt(numberFormat.attr("numFmtId"));
                } catch (NumberFormatException ignored) {
                }
                customFormats.put(id, numberFormat.attr("formatCode"));
            }
            Element cellFormats = DocumentReader.firstChild(stylesheet, "cellXfs");
            if (cellFormats != null) {
                for (Element item : cellFormats.children()) {
                    int id = 0;
                    try {
                        id = Integer.parseInt(item.attr("numFmtId"));
                    } catch (NumberFormatException ignored) {
                    }
                    styles.add(id);
                }
            }
        }
        ArrayList<Element> sheets = DocumentReader.childrenNamed(workbook, "sheet");
        if (sheets.size() > 1000) {
            throw new IOException("В XLSX слишком много листов.");
        }
        // These counters are declared outside the sheet loop, so limits reached on an early sheet
        // also constrain later sheets.
        long estimatedBytes = 0;
        int cellCount = 0;
        for (Element sheet : sheets) {
            String target = workbookRels.get(getRelationId(sheet));
            if (target == null) {
                throw new IOException("Не найден файл листа XLSX.");
            }
            Document worksheet = DocumentReader.parseXml(book.readEntry(zip, target));
            if (DocumentReader.firstChild(worksheet, "worksheet") == null) {
                throw new IOException("Лист «" + sheet.attr("name") + "» не является обычной таблицей. Листы диаграмм не поддерживаются.");
            }
            TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
            TreeSet<Integer> columns = new TreeSet<>();
            // Rows without an r attribute take the previous row number plus one. Integer.parseInt
            // throws on the empty or invalid value, and the increment is kept. For example, rows
            // r="5", none, none get numbers 5, 6 and 7.
            int expectedRow = 0;
            for (Element rowElement : DocumentReader.childrenNamed(worksheet, "row")) {
                String rref = rowElement.attr("r");
                expectedRow++;
                try {
                    expectedRow = Integer.parseInt(rref);
                } catch (NumberFormatException ignored) {
                }
                if (expectedRow < 1 || expectedRow > 1_048_576) {
                    throw new IOException("Некорректный номер строки XLSX.");
                }
                TreeMap<Integer, String> rowMap = new TreeMap<>();
                int expectedColumn = 0;
                for (Element cell : rowElement.children()) {
                    if (!DocumentReader.localName(cell).equals("c")) {
                        continue;
                    }
                    cellCount++;
                    if (cellCount > 100_000) {
                        throw new IOException("Лёгкий просмотр XLSX ограничен 100 000 ячеек на книгу.");
                    }
                    // Columns follow the same rule as rows: an implicit cell is one past the
                    // previous cell in the row. An explicit reference resets the counter, so after
                    // "C4" an unaddressed cell becomes column 4 (D).
                    expectedColumn++;
                    String reference = cell.attr("r");
                    int column = expectedColumn;
                    if (!reference.isEmpty()) {
                        // An explicit reference must point into the current row.
                        Matcher matcher = CELL_REF_PATTERN.matcher(reference);
                        // A reference that does not match the pattern, or whose row differs from
                        // the current row number, aborts the workbook instead of being skipped.
                        if (matcher.matches() && Integer.parseInt(matcher.group(2)) == expectedRow) {
                            column = 0;
                            // Letters are read as bijective base 26. For example, "AB" gives 1,
                            // then 1*26+2 = 28.
                            for (char letter : matcher.group(1).toUpperCase(Locale.ROOT).toCharArray()) {
                                column = column * 26 + letter - 'A' + 1;
                            }
                            expectedColumn = column;
                        } else {
                            throw new IOException("Некорректный адрес ячейки XLSX.");
                        }
                    }
                    // The column must fall within 1 to 16 384 (XFD) and must not repeat in the
                    // row. A cell that resolves to an already filled column throws.
                    if (column < 1 || column > 16_384 || rowMap.containsKey(column)) {
                        throw new IOException("Некорректный столбец XLSX.");
                    }
                    Element valueElement = findChild(cell, "v");
                    Element formulaElement = findChild(cell, "f");
                    String value = "";
                    if (valueElement != null) {
                        value = valueElement.wholeText();
                    }
                    String type = cell.attr("t");
                    // A formula whose cached value is missing, or empty for a non-string type, is
                    // shown as a notice instead of a value. Formulas are never evaluated.
                    if (formulaElement != null && (valueElement == null || value.isEmpty() && !type.equals("str"))) {
                        value = StringMapper.map("[Нет сохранённого результата формулы]");
                    } else if (type.equals("inlineStr")) {
                        value = extractText(findChild(cell, "is"));
                    } else if (type.equals("s")) {
                        int index = -1;
                        try {
                            index = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                        }
                        // An out-of-range or non-numeric shared string index throws, so a bad
                        // reference fails the whole workbook.
                        if (index < 0 || index >= sharedStrings.size()) {
                            throw new IOException("Неверная ссылка на текст ячейки XLSX.");
                        }
                        value = sharedStrings.get(index);
                    } else if (type.equals("b")) {
                        value = value.equals("1") ? StringMapper.map("ИСТИНА")
                                : value.equals("0") ? StringMapper.map("ЛОЖЬ") : value;
                    } else if (type.equals("e")) {
                        value = StringMapper.map("Ошибка: ") + value;
                    } else if (!type.equals("str") && !type.equals("d") && !value.isEmpty()) {
                        int styleId = 0;
                        try {
                            styleId = Integer.parseInt(cell.attr("s"));
                        } catch (NumberFormatException ignored) {
                        }
                        // A missing or unparsable s attribute gives style 0, and an index beyond
                        // the styles list also falls back to format 0. customFormats.get may be
                        // null for built-in ids.
                        int format = styleId >= 0 && styleId < styles.size() ? styles.get(styleId) : 0;
                        value = formatCellValue(format, value, customFormats.get(format), date1904);
                    }
                    // Empty results are not stored, so cells that render as empty never create a
                    // column or keep a row alive.
                    if (!value.isEmpty()) {
                        rowMap.put(column, value);
                        columns.add(column);
                    }
                }
                // A row with no non-empty cells is dropped. A repeated row number throws only when
                // both copies carry values.
                if (!rowMap.isEmpty()) {
                    if (rows.containsKey(expectedRow)) {
                        throw new IOException("Повторяющаяся строка XLSX.");
                    }
                    rows.put(expectedRow, rowMap);
                }
            }
            // The limit applies to the dense grid that will be rendered, rows times distinct
            // columns, not to the number of stored cells. A sheet with 500 rows spread over 600
            // columns fails even if it is sparse.
            if ((long) rows.size() * columns.size() > 250_000) {
                throw new IOException("Этот лист слишком большой для лёгкого просмотра (более 250 000 позиций таблицы).");
            }
            String name = sheet.attr("name");
            if (name.isEmpty()) {
                // The fallback number is based on sections already added, which include sections
                // from earlier sheets.
                name = StringMapper.map("Лист ") + (book.sections.size() + 1);
            }
            if (!sheet.attr("state").isEmpty() && !sheet.attr("state").equals("visible")) {
                name += StringMapper.map(" (скрытый)");
            }
            StringBuilder html = new StringBuilder("<h2>" + Entities.escape(name)
                    + StringMapper.map("</h2><p class='office-note'>Только просмотр. Формулы не пересчитываются: показаны сохранённые результаты, которые могут быть устаревшими. Пустые строки и столбцы скрыты; адреса ячеек сохранены. Оформление упрощено, неизвестные числовые форматы показаны исходными значениями.</p>"));
            if (rows.isEmpty()) {
                html.append(StringMapper.map("<p>Лист пуст.</p>"));
            } else {
                // Only columns and rows that hold values are rendered. The headers show the real
                // column letters and row numbers, so A1-style addresses stay readable even with
                // gaps.
                html.append("<div class='sheet-scroll'><table class='sheet'><thead><tr><th>№</th>");
                for (int column : columns) {
                    html.append("<th>").append(columnLabel(column)).append("</th>");
                }
                html.append("</tr></thead><tbody>");
                for (var item : rows.entrySet()) {
                    html.append("<tr><th>").append(item.getKey()).append("</th>");
                    for (int column : columns) {
                        String value = item.getValue().getOrDefault(column, "");
                        // The budget counts the characters of cell values only, not the HTML
                        // markup, and it accumulates across all sheets.
                        estimatedBytes += value.length();
                        if (estimatedBytes > 8_388_608) {
                            throw new IOException("Слишком много текста в ячейках XLSX для лёгкого просмотра.");
                        }
                        html.append("<td title='").append(columnLabel(column)).append(item.getKey()).append("'>")
                                .append(Entities.escape(value)).append("</td>");
                    }
                    html.append("</tr>");
                }
                html.append("</tbody></table></div>");
            }
            // Only the first-child lookup is checked, so any single mergeCell or drawing element
            // triggers the note.
            if (DocumentReader.firstChild(worksheet, "mergeCell") != null) {
                html.append(StringMapper.map("<p class='office-note'>Объединение ячеек упрощено: значение показано в исходной ячейке.</p>"));
            }
            if (DocumentReader.firstChild(worksheet, "drawing") != null
                    || DocumentReader.firstChild(worksheet, "legacyDrawing") != null) {
                html.append(StringMapper.map("<p class='office-note'>Рисунки и диаграммы листа не отображаются.</p>"));
            }
            book.addSection(name, html.toString());
        }
    }

    /**
     * Renders a numeric cell value using its number format id and optional format code. Date and
     * time formats become ISO-style strings, percent formats are scaled by 100, and ids 2 and 4
     * get two decimals. Anything else, including unparsable input, returns the raw text unchanged.
     * For example, id 14 with raw "1.25" gives "1900-01-01 06:00:00", and id 9 with "0.125" gives
     * "12.5%".
     */
    public static String formatCellValue(int id, String raw, String code, boolean date1904) {
        try {
            BigDecimal number = new BigDecimal(raw);
            // Format code without quoted literals, escapes and bracketed sections.
            String lower = code == null ? "" : code.replaceAll("\"[^\"]*\"|\\\\.|\\[[^\\]]*\\]", "")
                    .toLowerCase(Locale.ROOT);
            // Extreme scale or precision returns the raw text before any arithmetic. So do codes
            // with elapsed minute or second sections such as [mm] or [ss].
            if (Math.abs((long) number.scale()) > 1_000
                    || number.precision() > 1_000
                    || code != null && code.toLowerCase(Locale.ROOT).matches(".*\\[[ms]+\\].*")) {
                return raw;
            }
            // Date detection uses the stripped code. A code like 0" days" loses its quoted literal
            // and is not treated as a date, whereas yyyy-mm-dd is.
            boolean date = id >= 14 && id <= 17 || id == 22 || id >= 27 && id <= 36
                    || id >= 50 && id <= 58 || lower.matches(".*[yd].*");
            boolean time = id >= 18 && id <= 22 || id >= 45 && id <= 47
                    || lower.contains("h") || lower.contains("s");
            // The upper bound keeps serials before 2 958 465, the day after 9999-12-31 in the 1900
            // system; larger or negative numbers fall through to the non-date branches.
            if ((date || time) && number.signum() >= 0
                    && number.compareTo(BigDecimal.valueOf(2_958_465)) < 0) {
                long days = number.longValue();
                long seconds = number.subtract(BigDecimal.valueOf(days))
                        .multiply(BigDecimal.valueOf(86_400))
                        .setScale(0, RoundingMode.HALF_UP).longValue();
                // Rounding can push the fraction to a full day. For example, 0.999999999 rounds to
                // 86 400 seconds and becomes 00:00:00 of the next day.
                if (seconds == 86_400) {
                    days++;
                    seconds = 0;
                }
                String datePart;
                // Serial 60 is the non-existent 1900-02-29 of the 1900 date system.
                if (days == 60 && !date1904) {
                    datePart = "1900-02-29";
                } else {
                    LocalDate base = date1904 ? LocalDate.of(1904, 1, 1)
                            : LocalDate.of(1899, 12, 31);
                    // From serial 61 onward, one day is subtracted to skip the fictitious leap
                    // day. For example, 61 becomes 60, and 1899-12-31 plus 60 days is 1900-03-01.
                    // In the 1904 system, serial 0 is 1904-01-01.
                    long serial = date1904 ? days : days >= 60 ? days - 1 : days;
                    datePart = base.plusDays(serial).toString();
                }
                String timePart = String.format(Locale.ROOT, "%02d:%02d:%02d",
                        seconds / 3_600, seconds / 60 % 60, seconds % 60);
                // Elapsed-hour formats count whole days as 24 hours each. For example, raw "1.5"
                // with id 46 gives "36:00:00", and any date part is dropped.
                if (id == 46 || code != null && code.toLowerCase(Locale.ROOT).contains("[h]")) {
                    // Elapsed hours, not wrapped at 24.
                    timePart = String.format(Locale.ROOT, "%d:%02d:%02d",
                            days * 24 + seconds / 3_600, seconds / 60 % 60, seconds % 60);
                    return timePart;
                }
                return date ? datePart + (time ? " " + timePart : "") : timePart;
            }
            // For example, raw "0.125" becomes 12.5, and stripping trailing zeros turns 12.500
            // into "12.5%". A zero is rebuilt with scale 0, so it always prints as "0%".
            if (id == 9 || id == 10 || lower.contains("%")) {
                BigDecimal percent = number.movePointRight(2);
                BigDecimal formatted = percent.signum() == 0
                        ? new BigDecimal(BigInteger.ZERO, 0) : percent.stripTrailingZeros();
                return formatted.toPlainString() + "%";
            }
            // Ids 2 and 4 round half up to two places, so "3.14159" becomes "3.14".
            if (id == 2 || id == 4) {
                return number.setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
            return raw;
        } catch (RuntimeException ignored) {
            return raw;
        }
    }

    /**
     * Returns the first child whose local name matches, ignoring namespace prefixes, or null. It
     * looks at one level only, unlike the lookups done through DocumentReader.firstChild.
     */
    public static Element findChild(Element element, String name) {
        for (Element child : element.children()) {
            if (DocumentReader.localName(child).equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Concatenates the text of every t element found under the container, in document order. A
     * null container yields an empty string, so callers may pass missing optional elements
     * directly.
     */
    public static String extractText(Element container) {
        if (container == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Element text : DocumentReader.childrenNamed(container, "t")) {
            // Text inside phonetic runs (rPh) is skipped.
            boolean phonetic = false;
            for (Element p = text.parent(); p != null && p != container; p = p.parent()) {
                if (DocumentReader.localName(p).equals("rPh")) {
                    phonetic = true;
                }
            }
            if (!phonetic) {
                result.append(text.wholeText());
            }
        }
        return result.toString();
    }

    /**
     * Derives the relationship part next to the given part, for example ppt/slides/slide1.xml
     * becomes ppt/slides/_rels/slide1.xml.rels, and maps each Id to a resolved part path. A
     * missing rels part gives an empty map. External targets are omitted, so their ids resolve to
     * null for callers.
     */
    public static HashMap<String, String> loadRelationships(DocumentReader book, ZipFile zip, String partPath)
            throws IOException {
        int slash = partPath.lastIndexOf('/') + 1;
        String relsPath = partPath.substring(0, slash) + "_rels/"
                + partPath.substring(partPath.lastIndexOf('/') + 1) + ".rels";
        HashMap<String, String> result = new HashMap<>();
        if (zip.getEntry(relsPath) == null) {
            return result;
        }
        for (Element relationship : DocumentReader.childrenNamed(DocumentReader.parseXml(
                book.readEntry(zip, relsPath)), "Relationship")) {
            if ("External".equalsIgnoreCase(relationship.attr("TargetMode"))) {
                continue;
            }
            String target = relationship.attr("Target");
            // A target with a single leading slash is package-absolute and resolved from the root.
            // Any other target, including one starting with "//", is resolved relative to the
            // source part. A duplicate Id overwrites the earlier entry.
            result.put(relationship.attr("Id"),
                    target.startsWith("/") && !target.startsWith("//")
                    ? DocumentReader.resolvePath("", target.substring(1))
                    : DocumentReader.resolvePath(partPath, target));
        }
        return result;
    }

    /**
     * An element with no attribute ending in ":id" yields an empty id. Callers look that id up in
     * a relationship map and throw when no target comes back.
     */
    public static String getRelationId(Element element) {
        // First attribute whose qualified name ends in ":id", e.g. r:id.
        for (var attribute : element.attributes()) {
            if (attribute.getKey().endsWith(":id")) {
                return attribute.getValue();
            }
        }
        return "";
    }

    /**
     * Converts a 1-based column number to letters in bijective base 26. Zero or a negative number
     * gives an empty string.
     */
    public static String columnLabel(int number) {
        StringBuilder builder = new StringBuilder();
        while (number > 0) {
            // Decrementing before the modulo maps 1–26 to A–Z. For example, 28 gives 'B' with 1
            // remaining, then 'A', which reverses to "AB"; 26 gives just "Z".
            builder.append((char) ('A' + --number % 26));
            number /= 26;
        }
        return builder.reverse().toString();
    }
}
