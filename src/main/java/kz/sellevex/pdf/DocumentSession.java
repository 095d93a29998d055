/*
 * Opens one document file and gives callers a single way to get its page count, page bitmaps, page
 * text, page links and outline, whatever the format. The constructor picks a backend from the type
 * string. Text and office formats become a DocumentReader whose sections are the pages, "pdf" uses
 * PdfRenderer plus an optional PdfLinkReader, "djvu" uses DjvuDocument, and images and comic
 * archives use ComicArchive. renderPage and pageText choose their path by checking which backend
 * field is non-null. close releases every backend and deletes the flattened PDF copy, and the
 * constructor calls close itself when the document turns out to have no pages.
 */
package kz.sellevex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.radzivon.bartoshyk.avif.coder.HeifCoder;
import com.radzivon.bartoshyk.avif.coder.PreferredColorConfig;
import com.radzivon.bartoshyk.avif.coder.ScaleMode;
import com.radzivon.bartoshyk.avif.coder.ScalingQuality;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import image.ImageDecoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.markdown.MarkdownPdfUtils;

import app.preview.DocumentConverter;

import app.reader.BookSection;
import app.reader.BookTempStorage;
import app.reader.CatalogLoader;
import app.reader.DocumentReader;
import app.reader.Fb2Parser;
import app.reader.FileNameUtil;
import app.reader.OfficeConverter;
import app.reader.OfficeTextExtractor;
import reader.PdfLinkReader;
import app.reader.RtfToHtml;
import app.reader.SearchContinuation;
import app.reader.TextFileTypes;

import app.render.util.ContentUtils;

import binding.EntryBinder;

import com.caverock.androidsvg.SVG;

/** Owns whichever renderer can display the opened document. */
public final class DocumentSession implements AutoCloseable {
    /**
     * True only when the first constructor branch ran. The final conversion branch also sets book
     * while leaving this false.
     */
    public final boolean sourceView;
    /**
     * Non-null for the text branch and the conversion branch, where each section counts as one
     * page. It is null for PDF, DjVu and image sessions.
     */
    public final DocumentReader book;
    /**
     * Set only for PDF. It may be swapped for a renderer over the flattened copy, and close sets
     * it to null.
     */
    public PdfRenderer pdfRenderer;
    /**
     * Optional text, link and outline source for PDFs. It stays null when the type is not "pdf" or
     * the reader could not be built, and then pageText, pageLinks and the outline fall back to
     * empty results.
     */
    public PdfLinkReader linkReader;
    /**
     * Flattened copy that pdfRenderer displays instead of the original file. close deletes it.
     */
    public File tempFile;
    public DjvuDocument djvuDocument;
    /**
     * Stays null until containsText finishes a full answer. It is volatile so a value stored by
     * one thread is seen by the others. Once it holds FALSE, hasTextLayer reports false.
     */
    public volatile Boolean cachedHasText;
    public ComicArchive comicArchive;

    /**
     * Section count, renderer page count, DjVu page count or image count, depending on the branch.
     * The constructor throws unless this is at least 1.
     */
    public final int pageCount;
    /**
     * Outline entries from the link reader, or an empty list for non-PDF types or when reading the
     * outline failed.
     */
    public final List outline;

    /**
     * Chooses the backend by matching type exactly against fixed names. It throws IOException for
     * unreadable, unknown or empty documents, after releasing whatever it had opened on the paths
     * that handle failure.
     */
    public DocumentSession(File file, String type, File cacheDir, boolean sourceMode) throws IOException {
        // Example: a type listed in textExtensions takes this branch when sourceMode is true,
        // even if isPlainText is false. When sourceMode is false, it needs isPlainText as well.
        sourceView = TextFileTypes.textExtensions.contains(type)
                && (sourceMode || TextFileTypes.isPlainText(type));
        if (sourceView) {
            book = ContentUtils.highlightSourceFile(file, type);
            pageCount = book.sections.size();
        } else if (type.equals("pdf")) {
            book = null;
            // PdfRenderer takes ownership of the descriptor once it is built and closes it on its
            // own close.
            ParcelFileDescriptor descriptor =
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                pdfRenderer = new PdfRenderer(descriptor);
            } catch (Exception e) {
                // The renderer was never built, so nothing else owns the descriptor. It is closed
                // here before the user-facing error is thrown.
                descriptor.close();
                throw new IOException(
                        "PDF повреждён или защищён паролем.", e);
            }
            // The count comes from the original file and stays the same even if the flattened copy
            // is displayed later.
            pageCount = pdfRenderer.getPageCount();
            // The link reader is optional. Any failure, including a LinkageError from missing
            // classes, is logged by class name only and leaves linkReader null, so the PDF still
            // renders.
            try {
                linkReader = new PdfLinkReader(file);
            } catch (IOException | RuntimeException | LinkageError e) {
                Log.w("UMAI_PDF", "Optional PDF links/text unavailable: "
                        + e.getClass().getSimpleName());
            }
            // When the link reader can produce a flattened copy, display that copy
            // instead so form fields are drawn; failures keep the original renderer.
            if (linkReader != null) {
                try {
                    File flattened = linkReader.createFlattenedCopy(cacheDir);
                    if (flattened != null) {
                        ParcelFileDescriptor flattenedDescriptor = null;
                        PdfRenderer flattenedRenderer = null;
                        // The new renderer is opened before the old one is closed. If opening
                        // fails, the original renderer stays in place.
                        try {
                            flattenedDescriptor = ParcelFileDescriptor.open(
                                    flattened, ParcelFileDescriptor.MODE_READ_ONLY);
                            flattenedRenderer = new PdfRenderer(flattenedDescriptor);
                            pdfRenderer.close();
                            pdfRenderer = flattenedRenderer;
                            tempFile = flattened;
                        } catch (IOException | RuntimeException e) {
                            // Once flattenedRenderer exists it owns the descriptor, so the
                            // descriptor is closed here only when the renderer was never built.
                            if (flattenedDescriptor != null && flattenedRenderer == null) {
                                flattenedDescriptor.close();
                            }
                            // The unused copy is deleted. The rethrow reaches the outer catch,
                            // which only logs, so the session goes on with the original renderer.
                            flattened.delete();
                            throw e;
                        }
                    }
                } catch (IOException | RuntimeException | LinkageError e) {
                    Log.w("UMAI_PDF", "Optional PDF form display unavailable: "
                            + e.getClass().getSimpleName());
                }
            }
        } else if (type.equals("djvu")) {
            book = null;
            djvuDocument = new DjvuDocument(file);
            pageCount = djvuDocument.pageCount();
        } else if (FileNameUtil.isImageType(type) || type.equals("cbz") || type.equals("cbr")) {
            book = null;
            comicArchive = new ComicArchive(file, type);
            // A positive TIFF page count takes priority. Otherwise the count is the number of
            // extracted images, else 1 when no archive is open (a single image file), else the
            // number of archive entries. Example: a lone JPEG with no open archive gives 1 page.
            int count = comicArchive.tiffPageCount;
            if (count <= 0) {
                ArrayList images = comicArchive.extractedImages;
                if (images == null) {
                    if (comicArchive.openArchive == null) {
                        count = 1;
                    } else {
                        count = comicArchive.entries.size();
                    }
                } else {
                    count = images.size();
                }
            }
            pageCount = count;
        } else {
            DocumentReader converted;
            // Plain-text types that missed the first branch, for example because the type is not
            // in textExtensions, are still loaded with highlighting.
            if (TextFileTypes.isPlainText(type)) {
                converted = ContentUtils.highlightSourceFile(file, type);
            } else {
                converted = new DocumentReader();
                if (type.equals("fb2") || type.equals("fb2zip")) {
                    // FB2 parsing gets storage under cacheDir before it runs. The close call in
                    // the catch below releases that storage again if parsing fails.
                    converted.source = new BookTempStorage(cacheDir);
                }
                // Any failure, even an Error, closes the partly filled reader before it is
                // rethrown, so its resources do not outlive the failed constructor.
                try {
                    switch (type) {
                        case "docx" -> {
                            // Each ZIP-based format opens the archive with try-with-resources, so
                            // the ZipFile is closed once extraction returns or throws.
                            try (ZipFile zipFile = new ZipFile(file)) {
                                converted.readDocx(zipFile);
                            }
                        }
                        case "pptx" -> {
                            try (ZipFile zipFile = new ZipFile(file)) {
                                OfficeTextExtractor.extractPresentation(converted, zipFile);
                            }
                        }
                        case "xlsx" -> {
                            try (ZipFile zipFile = new ZipFile(file)) {
                                OfficeTextExtractor.extractWorkbook(converted, zipFile);
                            }
                        }
                        case "epub" -> {
                            try (ZipFile zipFile = new ZipFile(file)) {
                                converted.readEpub(zipFile);
                            }
                        }
                        case "fb3" -> {
                            try (ZipFile zipFile = new ZipFile(file)) {
                                ContentUtils.parseFb3Book(converted, zipFile);
                            }
                        }
                        case "fb2" -> Fb2Parser.render(converted, new EntryBinder(file));
                        case "fb2zip" -> {
                            try (ZipFile zipFile = new ZipFile(file)) {
                                // Exactly one non-directory entry whose lowercased name ends in
                                // ".fb2" must exist. Example: an archive with "book.FB2" and
                                // "cover.jpg" picks "book.FB2". Two such entries or none throw
                                // IOException.
                                ZipEntry fb2 = null;
                                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                                while (entries.hasMoreElements()) {
                                    ZipEntry entry = entries.nextElement();
                                    if (!entry.isDirectory() && entry.getName()
                                            .toLowerCase(Locale.ROOT).endsWith(".fb2")) {
                                        if (fb2 != null) {
                                            throw new IOException(
                                                    "Выберите архив с одной книгой FB2.");
                                        }
                                        fb2 = entry;
                                    }
                                }
                                if (fb2 == null) {
                                    throw new IOException("В архиве нет книги FB2.");
                                }
                                // The ZipFile is closed when the try block ends, so the
                                // CatalogLoader is only used inside Fb2Parser.render.
                                Fb2Parser.render(converted, new CatalogLoader(zipFile, fb2));
                            }
                        }
                        case "html", "htm", "xhtml" ->
                                DocumentConverter.renderHtml(converted, DocumentReader.decodeText(
                                        DocumentReader.readFile(file)));
                        case "json", "xml", "txt", "log" ->
                                converted.addPlainText(DocumentReader.decodeText(
                                        DocumentReader.readFile(file)));
                        case "md" -> MarkdownPdfUtils.renderMarkdown(
                                converted, DocumentReader.decodeText(
                                        DocumentReader.readFile(file)));
                        // The delimiter is a tab for "tsv" and a comma for "csv".
                        case "csv", "tsv" -> DocumentConverter.renderCsv(converted,
                                DocumentReader.decodeText(DocumentReader.readFile(file)),
                                type.equals("tsv") ? '\t' : ',');
                        case "rtf" -> RtfToHtml.convert(
                                converted, DocumentReader.readFile(file));
                        case "doc", "xls", "ppt" ->
                                OfficeConverter.readLegacy(converted, file, type);
                        case "azw", "azw3", "mobi" ->
                                MobiContent.loadChapters(converted, file);
                        case "odp", "ods", "odt" -> {
                            try (ZipFile zipFile = new ZipFile(file)) {
                                DocumentConverter.renderOpenDocument(converted, zipFile, type);
                            }
                        }
                        default -> throw new IOException("Неизвестный текстовый формат.");
                    }
                    // A parse that succeeds but yields no sections is still rejected, so every
                    // converted document has at least one page.
                    if (converted.sections.isEmpty()) {
                        throw new IOException("В документе нет доступного текста или изображений.");
                    }
                } catch (IOException | RuntimeException | Error e) {
                    converted.close();
                    throw e;
                }
            }
            // book is assigned only after conversion succeeded, because the catch above closes and
            // rethrows on failure.
            book = converted;
            pageCount = book.sections.size();
        }
        List outlineEntries = Collections.emptyList();
        // Only PDFs with a link reader have an outline. A RuntimeException or LinkageError while
        // reading it is logged and leaves the outline empty.
        if (linkReader != null) {
            try {
                outlineEntries = linkReader.readOutline();
            } catch (RuntimeException | LinkageError e) {
                Log.w("UMAI_PDF", "Optional PDF outline unavailable: "
                        + e.getClass().getSimpleName());
            }
        }
        outline = outlineEntries;

        // close releases every backend opened above, including any temp file, before the
        // constructor fails.
        if (pageCount < 1) {
            close();
            throw new IOException("В документе нет страниц.");
        }
    }

    /**
     * Returns true when a text source exists and no scan has shown the text to be absent. A null
     * cache counts as possibly having text. Example: a PDF with a link reader reports true until
     * containsText finds no text on any page.
     */
    public final boolean hasTextLayer() {
        return (book != null || linkReader != null) && !Boolean.FALSE.equals(cachedHasText);
    }

    /**
     * Checks pages in order and stops at the first one whose normalized text is non-empty, then
     * caches the answer. The cancellation check runs before each page, and the
     * InterruptedIOException leaves the cache unset, so a later call scans again. In the worst
     * case this costs one pageText call per page.
     */
    public final boolean containsText(SearchContinuation cancellation) throws IOException {
        if (!hasTextLayer()) return false;
        Boolean known = cachedHasText;
        // Only a cached true can reach this line, because a cached false already made hasTextLayer
        // return false.
        if (known != null) return known;
        for (int page = 0; page < pageCount; page++) {
            if (cancellation.getAsBoolean()) {
                throw new InterruptedIOException("Search cancelled");
            }
            if (!MarkdownPdfUtils.normalizeText(pageText(page)).isEmpty()) {
                cachedHasText = true;
                return true;
            }
        }
        cachedHasText = false;
        return false;
    }

    /**
     * Checks backends in a fixed order: comic or image first, then DjVu, then PDF. targetWidth is
     * a hint, and results are limited to about four million pixels.
     */
    public final Bitmap renderPage(int page, int targetWidth) throws IOException {
        if (comicArchive != null) {
            File archiveFile = comicArchive.file;
            if (comicArchive.tiffPageCount > 0) {
                // Multi-page TIFF files are decoded straight from the file, one page per index.
                return TiffReader.decodePage(archiveFile, page, targetWidth);
            }
            byte[] data = comicArchive.readImage(page);
            String imageType = comicArchive.imageType(page);
            if (ImageDecoding.isTiff(imageType)) {
                // TiffReader reads from a file, so the TIFF bytes are written to a temp file
                // beside the archive file. The finally block deletes it even when writing or
                // decoding fails.
                File tiff = File.createTempFile("comic-image-", ".tiff", archiveFile.getParentFile());
                try {
                    try (OutputStream stream = new FileOutputStream(tiff)) {
                        stream.write(data);
                    }
                    return TiffReader.decodePage(tiff, 0, targetWidth);
                } finally {
                    tiff.delete();
                }
            }
            try {
                // size holds the image's width and height, in that order.
                int[] size = ImageDecoding.readSize(imageType, data);
                // The width limit is twice the requested width, and at least 2 when targetWidth is
                // zero or negative.
                double widthLimit = Math.max(targetWidth, 1) * 2.0;
                double sourceWidth = size[0];
                // Scale down to the requested width and to at most four million pixels.
                double scale = Math.min(1.0, Math.min(widthLimit / sourceWidth,
                        Math.sqrt(4E06 / sourceWidth / size[1])));
                // Truncation can reach zero for very thin images, so each side is raised to at
                // least 1.
                int width = Math.max(1, (int) (size[0] * scale));
                int height = Math.max(1, (int) (size[1] * scale));
                Bitmap bitmap;
                if (imageType.equals("heic") || imageType.equals("heif") || imageType.equals("avif")) {
                    // HEIF and AVIF data are decoded straight to the computed size with FIT
                    // scaling.
                    bitmap = new HeifCoder().decodeSampled(data, width, height,
                            PreferredColorConfig.RGBA_8888, ScaleMode.FIT, ScalingQuality.DEFAULT);
                } else if (!imageType.equals("svg")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size doubles until both sides fit inside the computed size.
                    // Example: for 6000x4000 into 2000x1333 it goes 1 → 2 → 4, because 1500x1000
                    // is the first that fits. So the bitmap can be smaller than width by height.
                    options.inSampleSize = 1;
                    while (size[0] / options.inSampleSize > width
                            || size[1] / options.inSampleSize > height) {
                        options.inSampleSize = options.inSampleSize * 2;
                    }
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeByteArray returns null for data it cannot decode, and the null check
                    // below turns that into an IOException.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } else {
                    SVG svg = ImageDecoding.parseSvg(data);
                    // Without a viewBox the SVG would not scale to the new width and height, so
                    // its intrinsic size is used as the viewBox.
                    if (svg.getDocumentViewBox() == null) {
                        svg.setDocumentViewBox(0, 0, size[0], size[1]);
                    }
                    svg.setDocumentWidth(width);
                    svg.setDocumentHeight(height);
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // The background is white so transparent SVG areas show as white paper.
                    bitmap.eraseColor(Color.WHITE);
                    try {
                        svg.renderToCanvas(new Canvas(bitmap));
                    } catch (RuntimeException e) {
                        // The bitmap is recycled before the rethrow so a failed render does not
                        // hold its pixel memory.
                        bitmap.recycle();
                        throw e;
                    }
                }
                if (bitmap == null) {
                    throw new IOException("Не удалось прочитать изображение.");
                }
                return bitmap;
            } catch (IOException e) {
                throw e;
            } catch (Exception | LinkageError e) {
                throw new IOException("Cannot decode image", e);
            }
        }
        if (djvuDocument != null) return djvuDocument.renderPage(page, targetWidth);

        // try-with-resources closes the page before this method returns. PdfRenderer allows only
        // one page to be open at a time.
        try (PdfRenderer.Page source = pdfRenderer.openPage(page)) {
            double aspect = source.getHeight() / (double) source.getWidth();
            // The width is kept at or below both targetWidth and sqrt(4e6 / aspect), so width ×
            // width × aspect stays near four million pixels. Example: a 612x792 page has aspect
            // 1.294. At target 3000 the width is 1758 and the height 2275, and at target 1000 the
            // result is 1000x1294.
            int width = Math.max(1, (int) Math.min(targetWidth, Math.sqrt(4E06 / aspect)));
            Bitmap result = Bitmap.createBitmap(
                    width, Math.max(1, (int) Math.min(4E06, width * aspect)), Bitmap.Config.ARGB_8888);
            // PdfRenderer draws onto the existing pixels, so pages without their own background
            // would otherwise stay transparent.
            result.eraseColor(Color.WHITE);
            try {
                source.render(result, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } catch (RuntimeException | OutOfMemoryError e) {
                result.recycle();
                throw e;
            }
            return result;
        }
    }

    /**
     * page is zero-based. Book-backed pages parse the section markup and return its body text.
     * PDFs run text extraction for that page alone, and any other session returns an empty string.
     */
    public final String pageText(int page) throws IOException {
        if (book != null) {
            BookSection section = book.sections.get(page);
            return OfficeConverter.parseMarkup(section.html).body().text();
        }
        if (linkReader == null) return "";
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        return stripper.getText(linkReader.document);
        /* Inlined copy of pdfbox-android's PDFTextStripper.getText, replaced by the call above; not compiled.
        TextFormatter formatter = new TextFormatter();
        // Lines end with the platform separator, words are split by a single space, each page ends
        // with a line separator, and paragraph and article markers are empty.
        formatter.lineSeparator = System.getProperty("line.separator");
        formatter.wordSeparator = " "; formatter.paragraphStart = ""; formatter.paragraphEnd = "";
        formatter.pageStart = ""; formatter.pageEnd = formatter.lineSeparator;
        formatter.articleStart = ""; formatter.articleEnd = ""; formatter.sortByPosition = false;
        formatter.currentPageNo = 0; formatter.startPage = 1; formatter.endPage = Integer.MAX_VALUE;
        formatter.startBookmarkPage = -1; formatter.endBookmarkPage = -1;
        formatter.suppressDuplicates = true;
        formatter.separateByBeads = true; formatter.indentThreshold = TextFormatter.DEFAULT_INDENT_THRESHOLD;
        formatter.dropThreshold = TextFormatter.DEFAULT_DROP_THRESHOLD; formatter.spacingTolerance = 0.5f;
        formatter.averageCharTolerance = 0.3f; formatter.beadRectangles = null;
        ArrayList charactersByArticle = new ArrayList();
        formatter.charactersByArticle = charactersByArticle;
        HashMap characterListMapping = new HashMap();
        formatter.characterListMapping = characterListMapping;
        formatter.startBookmark = null;
        // This narrows the range to the one requested page, which is one-based for the formatter,
        // and turns on position sorting. It overrides the values set above.
        formatter.endPage = formatter.startPage = page + 1; formatter.sortByPosition = true;

        StringWriter extracted = new StringWriter();
        // The per-page state is reset before extraction, and output is collected in a
        // StringWriter.
        formatter.currentPageNo = 0;
        charactersByArticle.clear();
        characterListMapping.clear();
        formatter.output = extracted;
        formatter.startBookmarkPage = -1; formatter.endBookmarkPage = -1;
        // Every page of the document is walked so currentPageNo stays in step, but only the page
        // where startPage equals endPage passes the filter below.
        Iterator content = linkReader.document.getCatalog().getPages().iterator();
        while (content.hasNext()) {
            PdfContentOperation operation = (PdfContentOperation) content.next();
            formatter.currentPageNo++;
            if (operation.hasContents()
                    && formatter.currentPageNo >= formatter.startPage
                    && formatter.currentPageNo <= formatter.endPage
                    && (formatter.startBookmarkPage == -1
                            || formatter.currentPageNo >= formatter.startBookmarkPage)
                    && (formatter.endBookmarkPage == -1
                            || formatter.currentPageNo <= formatter.endBookmarkPage)) {
                int lineCount = 1;
                // Each annotation gets one slot in beadRectangles, in annotation order. The slot
                // is null when the entry is not a dictionary or has no Rect, so slot positions
                // still match annotation indexes.
                if (formatter.separateByBeads) {
                    formatter.beadRectangles = new ArrayList();
                    PdfArray referenced = (PdfArray) operation.dictionary.getDictionaryObject(PdfName.ANNOTATIONS);
                    if (referenced == null) referenced = new PdfArray();
                    List<PdfAnnotationWrapper> annotations = new ArrayList<>(referenced.items.size());
                    for (int index = 0; index < referenced.items.size(); index++) {
                        PdfObject value = referenced.getObject(index);
                        annotations.add(value instanceof PdfDictionary
                                ? new PdfAnnotationWrapper((PdfDictionary) value) : null);
                    }
                    annotations.size(); referenced.items.size();
                    for (PdfAnnotationWrapper wrapper : annotations) {
                        if (wrapper == null) {
                            formatter.beadRectangles.add(null);
                            continue;
                        }
                        PdfArray annotationBox = (PdfArray) wrapper.dictionary.getDictionaryObject(
                                PdfName.RECT);
                        if ((annotationBox != null ? new PdfRect(annotationBox) : null) != null) {
                            PdfArray source = (PdfArray) wrapper.dictionary.getDictionaryObject(
                                    PdfName.RECT);
                            PdfRect annotationRect = source != null ? new PdfRect(source) : null;
                            PdfRect tokenRect = operation.getMediaBox();
                            // The rectangle is flipped to a top-down origin using the media box's
                            // upper Y. Example: with a media top of 792, an annotation from y 100
                            // to 150 becomes 642 to 692. The local named width holds the new upper
                            // Y.
                            float width = tokenRect.getUpperRightY() - annotationRect.getLowerLeftY();
                            annotationRect.setLowerLeftY(tokenRect.getUpperRightY() - annotationRect.getUpperRightY());
                            annotationRect.setUpperRightY(width);
                            PdfRect pageBox = operation.getCropBox();
                            // When the crop box does not start at the origin, all four edges are
                            // shifted by its lower-left corner so they match the crop-relative
                            // page coordinates.
                            if (pageBox.getLowerLeftX() != 0 || pageBox.getLowerLeftY() != 0) {
                                annotationRect.setLowerLeftX(annotationRect.getLowerLeftX() - pageBox.getLowerLeftX());
                                annotationRect.setLowerLeftY(annotationRect.getLowerLeftY() - pageBox.getLowerLeftY());
                                annotationRect.setUpperRightX(annotationRect.getUpperRightX() - pageBox.getLowerLeftX());
                                annotationRect.setUpperRightY(annotationRect.getUpperRightY() - pageBox.getLowerLeftY());
                            }
                            formatter.beadRectangles.add(annotationRect);
                        } else {
                            formatter.beadRectangles.add(null);
                        }
                    }
                    // With beads there are 2n+1 article buckets for n annotation slots. Example: 3
                    // annotations give 7 buckets. Without beads there is one.
                    lineCount = formatter.beadRectangles.size() * 2 + 1;
                }
                // charactersByArticle was cleared at the start of the call and only one page
                // passes the filter, so this loop appends lineCount empty lists.
                int previousLines = charactersByArticle.size();
                charactersByArticle.ensureCapacity(lineCount);
                for (int index = 0; index < Math.max(lineCount, previousLines); index++) {
                    if (index < previousLines) ((List) charactersByArticle.get(index)).clear();
                    else if (lineCount < previousLines) charactersByArticle.remove(index);
                    else charactersByArticle.add(new ArrayList());
                }
                characterListMapping.clear();
                formatter.pageRotation = operation.getRotation();
                // The crop box becomes the page size. translateMatrix stays null when the crop box
                // starts at (0,0) and otherwise moves its corner to the origin.
                formatter.pageSize = operation.getCropBox();
                formatter.translateMatrix = formatter.pageSize.getLowerLeftX() == 0
                        && formatter.pageSize.getLowerLeftY() == 0
                        ? null : AffineMatrix.translation(
                                -formatter.pageSize.getLowerLeftX(), -formatter.pageSize.getLowerLeftY());
                formatter.currentPage = operation;
                // Extraction starts from a single fresh graphics state whose only clip is the crop
                // box, with default text spacing and 100% horizontal scaling.
                formatter.graphicsStack.clear();
                Deque graphicsStack = formatter.graphicsStack;
                // Fresh graphics state clipped to the page's crop box.
                PdfRect cropBox = operation.getCropBox();
                GraphicsState graphicsState = new GraphicsState();
                graphicsState.clippingPaths = new ArrayList<>(1);
                graphicsState.clippingCache = new IdentityHashMap<>();
                graphicsState.transform = new AffineMatrix();
                PdfColor initialColor = DeviceColorSpace.DEFAULT.initialColor;
                TextState textState = new TextState();
                textState.characterSpacing = 0.0F;
                textState.wordSpacing = 0.0F;
                textState.horizontalScaling = 100.0F;
                textState.leading = 0.0F;
                RenderingMode[] renderingModes = RenderingMode.VALUES;
                textState.rise = 0.0F;
                graphicsState.textState = textState;
                Paint.Cap lineCap = Paint.Cap.BUTT;
                Paint.Join lineJoin = Paint.Join.MITER;
                HashMap blendModes = BlendModes.byName;
                graphicsState.clippingPaths.add(cropBox.toPath());
                graphicsStack.push(graphicsState);
                // Text matrices and resources are cleared before processPage fills the article
                // buckets with text runs for this page.
                formatter.textMatrix = null; formatter.textLineMatrix = null;
                formatter.resources = null;
                if (operation.hasContents()) formatter.processPage(operation);

                // offsetPattern is the word separator " ", and widthScale is the spacing tolerance
                // of 0.5 set above.
                String offsetPattern = formatter.wordSeparator;
                float widthScale = formatter.spacingTolerance;
                // The page start marker is written only when there is at least one article bucket.
                boolean anyBreak = charactersByArticle.size() > 0;
                if (anyBreak) formatter.output.write(formatter.pageStart);
                int lines = charactersByArticle.size();
                boolean firstLine = true;
                TextLine previousCurrentLine = null;
                TextLine currentLine = null;
                // -Float.MAX_VALUE in lineEnd and candidateStart means no line yet. -1 in
                // lineStart, previousWordSpace and previousTop means no previous run.
                float lineEnd = -3.4028235E38f;
                float lineStart = -1f;
                float previousWordSpace = -1f;
                float previousTop = -1f;
                float lineTop = Float.MAX_VALUE;
                for (int rowIndex = 0; rowIndex < lines; rowIndex++) {
                    List<TextRun> row = (List<TextRun>) charactersByArticle.get(rowIndex);
                    // Each bucket is sorted by position with RunComparator before its runs are
                    // joined into lines.
                    if (formatter.sortByPosition) {
                        RunComparator comparator = new RunComparator(0);
                        try {
                            Collections.sort(row, comparator);
                        } catch (IllegalArgumentException invalidOrdering) {
                            // The comparator is not transitive for some layouts: fall back to a
                            // bottom-up merge sort that tolerates it.
                            if (row.size() >= 2) {
                                // Runs of width 1, 2, 4 and so on are merged pairwise through
                                // helper and copied back into sorted. Ties take the left element,
                                // so equal runs keep their order.
                                Object[] sorted = row.toArray();
                                Object[] helper = sorted.clone();
                                for (int width = 1; width < sorted.length; width = width << 1) {
                                    int sourceFrom;
                                    for (sourceFrom = 0; sourceFrom < sorted.length; sourceFrom = sourceFrom
                                            + (width << 1)) {
                                        int left = sourceFrom;
                                        int middle = sourceFrom + width;
                                        int right = sourceFrom + (width << 1);
                                        // When no right half exists, the tail is one already
                                        // sorted run and stays in place.
                                        if (middle < sorted.length) {
                                            int to = right > sorted.length ? sorted.length : right;
                                            int leftIndex = left;
                                            int rightIndex = middle;
                                            for (int index = left; index < to; index++) {
                                                if (leftIndex == middle) {
                                                    helper[index] = sorted[rightIndex++];
                                                } else if (rightIndex == to) {
                                                    helper[index] = sorted[leftIndex++];
                                                } else if (comparator.compare(
                                                        (TextRun) sorted[rightIndex], (TextRun) sorted[leftIndex])
                                                        < 0) {
                                                    helper[index] = sorted[rightIndex++];
                                                } else {
                                                    helper[index] = sorted[leftIndex++];
                                                }
                                            }
                                            System.arraycopy(
                                                    helper, sourceFrom, sorted, sourceFrom,
                                                    to - sourceFrom);
                                        }
                                    }
                                }
                                // The sorted order is written back through the list's own
                                // iterator, so the bucket list object itself is reordered.
                                ListIterator<TextRun> iterator = row.listIterator();
                                for (Object item : sorted) {
                                    iterator.next();
                                    iterator.set((TextRun) item);
                                }
                            }
                        }
                    }
                    formatter.output.write(formatter.articleStart);
                    // outputObjects collects the markers of the line being built, and it is
                    // flushed whenever a new line starts.
                    List<TextMarker> outputObjects = new ArrayList<>();
                    float previousLetterSpace = -1f;
                    boolean firstInLine = true;
                    for (TextRun run : row) {
                        TextLine textLine = new TextLine();
                        textLine.lineStart = false; textLine.paragraphStart = false; textLine.hangingIndent = false;
                        textLine.articleStart = false; textLine.run = run;
                        String markerText = run.unicode;
                        // maxSpaceWidth takes the run's rotation and letterSpace takes its x. Both
                        // are used in the unsorted position path and the jump test below.
                        int maxSpaceWidth = run.rotation;
                        float maxWordSpace = run.widthOfSpace;
                        float letterSpace = run.x;
                        float maxHeight = run.maxHeight;
                        if (previousCurrentLine != null) {
                            TextFont font = run.font;
                            TextRun previous = previousCurrentLine.run;
                            // A change of font or font size restarts the running average character
                            // width.
                            if (font != previous.font || run.fontSize != previous.fontSize) {
                                previousLetterSpace = -1f;
                            }
                        }
                        float runBottom;
                        float runTop;
                        float runWidth;
                        // With sorting, positions come from the adjusted coordinates and the run's
                        // direction. Without it, they come from the raw y and x, with the width
                        // rotated by the run's rotation.
                        if (formatter.sortByPosition) {
                            runBottom = run.getAdjustedX();
                            runTop = run.getAdjustedY();
                            runWidth = run.getWidthRotated(run.getDirection());
                        } else {
                            runTop = run.y;
                            runWidth = run.getWidthRotated(maxSpaceWidth);
                            runBottom = letterSpace;
                        }
                        int charCount = run.widths.length;
                        float maxOffset;
                        // maxOffset is the gap that counts as a word break. Example: widthOfSpace
                        // 4 with no previous run gives 4 × 0.5 = 2. With a previous space width of
                        // 6 it gives (4 + 6) / 2 × 0.5 = 2.5. A zero or NaN space width removes
                        // the limit.
                        if (maxWordSpace == 0f || Float.isNaN(maxWordSpace)) {
                            maxOffset = Float.MAX_VALUE;
                        } else if (previousWordSpace < 0f) {
                            maxOffset = maxWordSpace * widthScale;
                        } else {
                            maxOffset = (maxWordSpace + previousWordSpace) / 2f * widthScale;
                        }
                        // This keeps a running average character width. Example: a run 30 wide
                        // with 5 characters gives 6, and a following run averaging 8 per character
                        // moves it to 7.
                        previousLetterSpace = previousLetterSpace < 0f
                                ? runWidth / charCount
                                : (runWidth / charCount + previousLetterSpace) / 2f;
                        float minOffset = formatter.averageCharTolerance * previousLetterSpace;
                        // candidateStart is the previous run's end plus the smaller threshold.
                        // Example: lineStart 100, maxOffset 2.5 and minOffset 0.3 × 7 = 2.1 give
                        // 102.1. A run starting beyond that gets a word separator.
                        float candidateStart = lineStart != -1f
                                ? Math.min(maxOffset, minOffset) + lineStart
                                : -3.4028235E38f;
                        if (previousCurrentLine != null) {
                            TextRun previousRun = previousCurrentLine.run;
                            // The first time a previous run exists within this bucket, that run is
                            // marked as starting an article.
                            if (firstInLine) {
                                previousCurrentLine.articleStart = true;
                                firstInLine = false;
                            }
                            // A run stays on the current line when its top is within 0.1 of
                            // lineEnd, when lineEnd lies within the run's height below its top, or
                            // when its top lies within previousTop below lineEnd. Example: lineEnd
                            // 700 and top 700.05 stay on the line, but top 712 with height 10
                            // starts a new one.
                            if (!((lineEnd < runTop + 0.1f && lineEnd > runTop - 0.1f)
                                    || (lineEnd <= runTop && lineEnd >= runTop - maxHeight)
                                    || (runTop <= lineEnd && runTop >= lineEnd - previousTop))) {
                                // The finished line's markers are written before the new line's
                                // separators.
                                formatter.writeLine(TextFormatter.normalize(outputObjects));
                                outputObjects.clear();
                                textLine.lineStart = true;
                                if (currentLine != null) {
                                    // topDelta is compared with the drop threshold times the line
                                    // height, and bottomDelta with the indent threshold times the
                                    // space width. A big vertical gap or an indent starts a
                                    // paragraph, unless the previous line already opened one,
                                    // which makes it a hanging indent. An outdent beyond one space
                                    // width starts a paragraph. An aligned line continues a
                                    // hanging indent, or starts a paragraph when both lines match
                                    // the same list-item pattern.
                                    float topDelta = Math.abs(run.getAdjustedY() - previousRun.getAdjustedY());
                                    float topThreshold = Math.round(formatter.dropThreshold * previousTop * 1000f)
                                            / 1000f;
                                    float bottomDelta = run.getAdjustedX() - currentLine.run.getAdjustedX();
                                    float bottomThreshold = Math.round(
                                            formatter.indentThreshold * maxWordSpace * 1000f) / 1000f;
                                    float baselineThreshold = Math.round(
                                            run.getWidthRotated(maxSpaceWidth) * 0.25f * 1000f) / 1000f;
                                    if (topDelta > topThreshold) {
                                        textLine.paragraphStart = true;
                                    } else if (bottomDelta > bottomThreshold) {
                                        if (currentLine.paragraphStart) textLine.hangingIndent = true;
                                        else textLine.paragraphStart = true;
                                    } else if (bottomDelta < -maxWordSpace) {
                                        if (!currentLine.paragraphStart) textLine.paragraphStart = true;
                                    } else if (Math.abs(bottomDelta) < baselineThreshold) {
                                        if (currentLine.hangingIndent) textLine.hangingIndent = true;
                                        else if (currentLine.paragraphStart) {
                                            Pattern currentOffset = formatter.matchListItemPattern(currentLine);
                                            if (currentOffset != null
                                                    && currentOffset == formatter.matchListItemPattern(textLine)) {
                                                textLine.paragraphStart = true;
                                            }
                                        }
                                    }
                                } else {
                                    textLine.paragraphStart = true;
                                }
                                // When the previous run began an article, a line separator is
                                // written only if it also began a line, and then a paragraph
                                // opens. Otherwise the separator closes the old paragraph before
                                // the new one opens.
                                if (textLine.paragraphStart) {
                                    if (previousCurrentLine.articleStart) {
                                        if (previousCurrentLine.lineStart) {
                                            formatter.output.write(formatter.lineSeparator);
                                        }
                                        formatter.writeParagraphStart();
                                    } else {
                                        formatter.output.write(formatter.lineSeparator);
                                        formatter.writeParagraphEnd();
                                        formatter.writeParagraphStart();
                                    }
                                } else {
                                    formatter.output.write(formatter.lineSeparator);
                                }
                                // The new line becomes the reference for the next paragraph test,
                                // and the line measurements restart from this run.
                                currentLine = textLine;
                                lineEnd = -3.4028235E38f;
                                candidateStart = -3.4028235E38f;
                                previousTop = -1f;
                                lineTop = Float.MAX_VALUE;
                            }
                            // A gap past candidateStart adds a word separator. If the previous
                            // run's text already ends with the separator, none is added, which
                            // avoids double spaces.
                            if (candidateStart != -3.4028235E38f && candidateStart < runBottom) {
                                if (!offsetPattern.isEmpty()) {
                                    String previousText = previousRun.unicode;
                                    if (previousText != null && !previousText.endsWith(offsetPattern)) {
                                        outputObjects.add(TextMarker.WORD_SEPARATOR);
                                    }
                                } else {
                                    outputObjects.add(TextMarker.WORD_SEPARATOR);
                                }
                            }
                            // A horizontal jump wider than the space width plus maxOffset drops
                            // the line's running values. lineEnd then takes this run's top instead
                            // of the running maximum, and previousTop restarts from this run's
                            // height.
                            if (Math.abs(letterSpace - previousRun.x) > maxWordSpace + maxOffset) {
                                lineEnd = -3.4028235E38f;
                                previousTop = -1f;
                                lineTop = Float.MAX_VALUE;
                            }
                        }
                        // lineEnd tracks the highest top seen on the line so far, and lineStart
                        // becomes the end of this run for the next gap test.
                        if (runTop >= lineEnd) lineEnd = runTop;
                        lineStart = runBottom + runWidth;
                        // Only runs with Unicode text produce markers. The first marker on the
                        // page also writes the paragraph start.
                        if (markerText != null) {
                            if (firstLine && previousCurrentLine == null) formatter.writeParagraphStart();
                            outputObjects.add(new TextMarker(run));
                        }
                        previousTop = Math.max(previousTop, maxHeight);
                        lineTop = Math.min(lineTop, runTop - maxHeight);
                        // The page's first run counts as both a line start and a paragraph start,
                        // and it becomes the reference line.
                        if (firstLine) {
                            textLine.paragraphStart = true; textLine.lineStart = true;
                            currentLine = textLine;
                            firstLine = false;
                        }
                        previousWordSpace = maxWordSpace;
                        previousCurrentLine = textLine;
                    }
                    // Each bucket's last line is flushed and its paragraph closed before the
                    // article end marker is written.
                    if (outputObjects.size() > 0) {
                        formatter.writeLine(TextFormatter.normalize(outputObjects));
                        formatter.writeParagraphEnd();
                    }
                    formatter.output.write(formatter.articleEnd);
                }
                formatter.output.write(formatter.pageEnd);
            }
        }
        return extracted.toString();
        */
    }

    /**
     * Returns an empty list for non-PDF sessions or when reading fails. Failures are logged by
     * class name only.
     */
    public final List pageLinks(int page) {
        if (linkReader == null) return Collections.emptyList();
        try {
            return linkReader.readPageLinks(page);
        } catch (IOException | RuntimeException | LinkageError e) {
            Log.w("UMAI_PDF", "Optional PDF page links unavailable: "
                    + e.getClass().getSimpleName());
            return Collections.emptyList();
        }
    }

    /**
     * Fields other than book are set to null after release, so repeated calls skip them. book is
     * final and is closed on every call. The linkReader's IOException is ignored so the remaining
     * resources are still released. The renderer is closed before the flattened copy it reads is
     * deleted.
     */
    @Override public final void close() {
        if (book != null) book.close();
        if (linkReader != null) {
            try { linkReader.close(); } catch (IOException ignored) { }
            linkReader = null;
        }
        if (comicArchive != null) { comicArchive.close(); comicArchive = null; }
        if (pdfRenderer != null) { pdfRenderer.close(); pdfRenderer = null; }
        if (tempFile != null) { tempFile.delete(); tempFile = null; }
        if (djvuDocument != null) { djvuDocument.close(); djvuDocument = null; }
    }
}
