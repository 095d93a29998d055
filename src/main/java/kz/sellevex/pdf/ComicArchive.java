/*
 * Pages of a comic archive or of a single image file. A CBZ stays open as a ZipFile and its image
 * entries are read on demand; a CBR is read once with junrar and its images are kept in memory; a
 * single image is one page, or one page per directory for a TIFF. Pages are the image entries in
 * case-insensitive name order.
 */
package kz.sellevex.pdf;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import app.reader.FileNameUtil;
import app.render.util.ContentUtils;
import image.ImageDecoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ComicArchive {
    public final File file;
    public final String type;
    /** Page count of a single TIFF file, 0 otherwise. */
    public int tiffPageCount;
    /** CBR page bytes, extracted at open; null otherwise. */
    public ArrayList<byte[]> extractedImages;
    /** The open ZipFile of a CBZ; null otherwise. */
    public Object openArchive;
    /** Entry names of the pages of a CBZ or CBR, in page order. */
    public List<String> entries = new ArrayList<>();

    ComicArchive(File file, String type) throws IOException {
        this.file = file;
        this.type = type;
        if (type.equals("cbz")) {
            ZipFile zip = new ZipFile(file);
            openArchive = zip;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory() && isImage(entry.getName())) entries.add(entry.getName());
            }
            entries.sort(String.CASE_INSENSITIVE_ORDER);
        } else if (type.equals("cbr")) {
            Map<String, byte[]> images = new HashMap<>();
            try (Archive rar = new Archive(file)) {
                for (FileHeader header : rar.getFileHeaders()) {
                    if (header.isDirectory() || !isImage(header.getFileName())) continue;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    rar.extractFile(header, out);
                    images.put(header.getFileName(), out.toByteArray());
                }
            } catch (RarException e) {
                throw new IOException("Не удалось открыть архив CBR.", e);
            }
            entries.addAll(images.keySet());
            entries.sort(String.CASE_INSENSITIVE_ORDER);
            extractedImages = new ArrayList<>();
            for (String name : entries) extractedImages.add(images.get(name));
        } else if (ImageDecoding.isTiff(type)) {
            tiffPageCount = TiffReader.count(file.getAbsolutePath());
        }
    }

    static boolean isImage(String name) {
        return FileNameUtil.isImageType(extension(name));
    }

    static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    public byte[] readImage(int page) throws IOException {
        if (extractedImages != null) return extractedImages.get(page);
        if (openArchive == null) {
            try (InputStream in = new FileInputStream(file)) { return ContentUtils.readAllBytes(in); }
        }
        ZipFile zip = (ZipFile) openArchive;
        try (InputStream in = zip.getInputStream(zip.getEntry(entries.get(page)))) { return ContentUtils.readAllBytes(in); }
    }

    /** The lower-case extension of page's entry, or the file's type for a single image. */
    public String imageType(int page) {
        return openArchive == null && extractedImages == null ? type : extension(entries.get(page));
    }

    public void close() {
        try {
            if (openArchive != null) ((ZipFile) openArchive).close();
        } catch (IOException ignored) {
        }
        openArchive = null;
    }
}
