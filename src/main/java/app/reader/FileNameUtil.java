/*
 * Names and types of stored documents: the <sha256>.<ext> pattern, the format detected from a
 * file's first bytes (with the name as a hint), its MIME type and the name shown for it.
 */
package app.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileNameUtil {
    /**
     * Matches a stored name of 64 lowercase hex characters, a dot and a 1-8 character lowercase
     * extension, so "fb2zip" fits but an upper-case extension such as ".PDF" does not.
     */
    public static final String FILE_NAME_PATTERN = "[0-9a-f]{64}\\.[a-z0-9]{1,8}";

    private FileNameUtil() {
    }

    /**
     * The switch is case-sensitive and expects the extension without its dot, so callers
     * lower-case it first: "JPG" gives false.
     */
    public static boolean isImageType(String type) {
        switch (type) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
            case "tif": case "tiff": case "heic": case "heif": case "avif": case "svg":
                return true;
            default:
                return false;
        }
    }

    /** The format of a stored file: the extension after the last dot of its name. */
    public static String formatOf(File file) {
        // A name without a dot gives lastIndexOf -1, so substring starts at 0 and the whole
        // lower-cased name is returned; "book.fb2.zip" gives "zip", unlike hintOf.
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    public static String detectType(File file) throws IOException {
        return detectExtension(file, file.getName());
    }

    /**
     * The name shown for a document: the given name, or "Документ", ending in ".ext" unless it
     * already ends in another spelling of it (notes.markdown, photo.jpeg, scan.tif, page.htm).
     */
    public static String displayName(String name, String ext) {
        // A null or blank name becomes "Документ"; otherwise the name is trimmed.
        String base = name == null || name.trim().isEmpty() ? "Документ" : name.trim();
        String suffix = "." + (ext.equals("fb2zip") ? "fb2.zip" : ext);
        // The name's own extension counts only when a dot follows the first character, so
        // ".hidden" gives "" here.
        String given = base.indexOf('.') > 0 ? hintOf(base) : "";
        String givenType = mimeTypeOf(given);
        // The name is kept as it is when it already ends in the suffix (ignoring case), when
        // normalizing its extension yields ext, or when both extensions map to the same known MIME
        // type: "photo.jpeg" with ext "jpg" is kept, while "report" with "pdf" becomes
        // "report.pdf".
        return base.toLowerCase(Locale.ROOT).endsWith(suffix) || ext.equals(TextFileTypes.normalizeExtension(given))
                || !givenType.equals("application/octet-stream") && givenType.equals(mimeTypeOf(ext)) ? base : base + suffix;
    }

    /**
     * Any extension not listed, the empty one included, gives application/octet-stream, which
     * displayName treats as having no known type.
     */
    public static String mimeTypeOf(String ext) {
        switch (ext) {
            case "pdf": return "application/pdf";
            case "djvu": return "image/vnd.djvu";
            case "epub": return "application/epub+zip";
            case "fb2": return "application/x-fictionbook+xml";
            case "fb2zip": return "application/x-zip-compressed-fb2";
            case "fb3": return "application/x-fictionbook3+zip";
            case "mobi": case "azw": case "azw3": return "application/x-mobipocket-ebook";
            case "rtf": return "application/rtf";
            case "doc": return "application/msword";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls": return "application/vnd.ms-excel";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt": return "application/vnd.ms-powerpoint";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "odt": return "application/vnd.oasis.opendocument.text";
            case "ods": return "application/vnd.oasis.opendocument.spreadsheet";
            case "odp": return "application/vnd.oasis.opendocument.presentation";
            case "cbz": return "application/vnd.comicbook+zip";
            case "cbr": return "application/vnd.comicbook-rar";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "tif": case "tiff": return "image/tiff";
            case "heic": case "heif": return "image/heif";
            case "avif": return "image/avif";
            case "svg": return "image/svg+xml";
            case "txt": case "log": return "text/plain";
            case "md": return "text/markdown";
            case "html": case "htm": return "text/html";
            case "xhtml": return "application/xhtml+xml";
            case "csv": return "text/csv";
            case "tsv": return "text/tab-separated-values";
            case "json": return "application/json";
            case "xml": return "application/xml";
            default: return "application/octet-stream";
        }
    }

    /**
     * The format of a file from its first bytes; where the bytes leave it open (text, an OLE2 or
     * a zip container) the extension of nameHint decides. Throws when nothing fits.
     */
    public static String detectExtension(File file, String nameHint) throws IOException {
        // The loop repeats because read may return fewer bytes than asked for, and it stops at end
        // of stream; an empty file leaves n at 0, so only the name hint can decide. 80 bytes cover
        // the 8-byte check at offset 60.
        byte[] head = new byte[80];
        int n = 0;
        try (InputStream in = new FileInputStream(file)) {
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
        }
        String hint = hintOf(nameHint);
        // ISO-8859-1 turns each byte into one char of the same value, so the startsWith checks
        // below compare raw bytes.
        String ascii = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("%PDF")) return "pdf";
        if (ascii.startsWith("AT&TFORM")) return "djvu";
        if (ascii.startsWith("\u00ff\u00d8\u00ff")) return "jpg";
        if (ascii.startsWith("\u0089PNG")) return "png";
        if (ascii.startsWith("GIF8")) return "gif";
        if (ascii.startsWith("BM")) return "bmp";
        if (ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8)) return "webp";
        if (ascii.startsWith("II*\0") || ascii.startsWith("MM\0*")) return "tiff";
        // Passing this check means at least 8 chars were read, so the substring is in range; a
        // brand matching neither group falls through to the checks below.
        if (ascii.startsWith("ftyp", 4)) {
            String brand = ascii.substring(8, Math.min(12, ascii.length()));
            if (brand.startsWith("avi")) return "avif";
            if (brand.startsWith("hei") || brand.startsWith("mif") || brand.startsWith("msf")) return "heic";
        }
        if (ascii.startsWith("Rar!")) return "cbr";
        if (ascii.startsWith("{\\rtf")) return "rtf";
        // The signature alone means mobi; the hint only selects azw or azw3 instead.
        if (ascii.startsWith("BOOKMOBI", 60)) return hint.equals("azw") || hint.equals("azw3") ? hint : "mobi";
        // This signature is shared by doc, xls and ppt, so only the hint tells them apart, and any
        // other hint throws.
        if (ascii.startsWith("\u00d0\u00cf\u0011\u00e0")) {
            if (hint.equals("doc") || hint.equals("xls") || hint.equals("ppt")) return hint;
            throw new IOException("Неизвестный формат документа Office.");
        }
        if (ascii.startsWith("PK")) return zipType(file, hint);
        // && binds tighter than ||: the marker anywhere in the first bytes is enough, while a bare
        // XML declaration counts only with an fb2 hint.
        if (ascii.contains("<FictionBook") || hint.equals("fb2") && ascii.contains("<?xml")) return "fb2";
        // From here on the content gives no signature, so text formats are chosen by the hint
        // alone; null means the hint is not a text type.
        String text = TextFileTypes.normalizeExtension("." + hint);
        if (text != null) return text;
        if (ascii.contains("<svg")) return "svg";
        throw new IOException("Формат файла не поддерживается.");
    }

    /**
     * A name without a dot yields the whole lower-cased name ("README" gives "readme"); the double
     * extension ".fb2.zip" is kept as "fb2zip".
     */
    private static String hintOf(String name) {
        if (name == null) return "";
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".fb2.zip")) return "fb2zip";
        return lower.substring(lower.lastIndexOf('.') + 1);
    }

    /**
     * Tried in order: the mimetype entry, then the Office Open XML parts, then the fb3
     * content-types marker, then an entry scan; an archive matching none of these throws.
     */
    private static String zipType(File file, String hint) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry mime = zip.getEntry("mimetype");
            if (mime != null) {
                // The mimetype entry is read up to 80 bytes and trimmed, so trailing whitespace
                // does not spoil the comparison.
                String type = readText(zip, mime, 80);
                if (type.equals("application/epub+zip")) return "epub";
                for (String ext : new String[]{"odt", "ods", "odp"}) {
                    if (type.equals(mimeTypeOf(ext))) return ext;
                }
            }
            if (zip.getEntry("word/document.xml") != null) return "docx";
            if (zip.getEntry("xl/workbook.xml") != null) return "xlsx";
            if (zip.getEntry("ppt/presentation.xml") != null) return "pptx";
            ZipEntry types = zip.getEntry("[Content_Types].xml");
            if (types != null && readText(zip, types, 65536).contains("application/fb3-body+xml")) return "fb3";
            int images = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName().toLowerCase(Locale.ROOT);
                // The first .fb2 entry decides at once, even after images were counted; images
                // only give cbz when no .fb2 entry exists.
                if (name.endsWith(".fb2")) return "fb2zip";
                if (isImageType(name.substring(name.lastIndexOf('.') + 1))) images++;
            }
            if (images > 0) return "cbz";
        }
        throw new IOException("Формат архива не поддерживается.");
    }

    /**
     * At most limit bytes are read and decoded as UTF-8, so a longer entry is cut at the limit
     * before trimming.
     */
    private static String readText(ZipFile zip, ZipEntry entry, int limit) throws IOException {
        byte[] data = new byte[limit];
        int n = 0;
        try (InputStream in = zip.getInputStream(entry)) {
            for (int r; n < limit && (r = in.read(data, n, limit - n)) > 0; ) n += r;
        }
        return new String(data, 0, n, StandardCharsets.UTF_8).trim();
    }
}
