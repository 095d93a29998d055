/*
 * Reads what PdfRenderer does not give: page text (through document), page links, the outline,
 * and a copy with its form fields flattened so the renderer draws them. Works over pdfbox-android.
 */
package reader;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import app.reader.LinkTarget;
import app.reader.TocEntry;

public final class PdfLinkReader implements AutoCloseable {
    public final PDDocument document;
    private final File file;

    /** Throws IOException for a broken file or one that needs a password. */
    public PdfLinkReader(File file) throws IOException {
        this.file = file;
        document = PDDocument.load(file);
    }

    /**
     * Returns null when the document has no form fields. Otherwise a copy with the fields drawn
     * into the page content is saved under cacheDir; the file is deleted when that fails.
     */
    public File createFlattenedCopy(File cacheDir) throws IOException {
        PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        if (form == null || form.getFields().isEmpty() || form.xfaIsDynamic()) return null;
        cacheDir.mkdirs();
        File copy = File.createTempFile("flattened-", ".pdf", cacheDir);
        // A second copy is flattened, so document keeps its widgets, links and text.
        try (PDDocument flattened = PDDocument.load(file)) {
            flattened.getDocumentCatalog().getAcroForm().flatten();
            flattened.save(copy);
        } catch (IOException | RuntimeException e) {
            copy.delete();
            throw e;
        }
        return copy;
    }

    /** Outline entries depth first; an item seen before (a looping outline) is not read again. */
    public List<TocEntry> readOutline() {
        List<TocEntry> entries = new ArrayList<>();
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            try {
                addItems(outline.getFirstChild(), 0, entries,
                        Collections.newSetFromMap(new IdentityHashMap<>()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entries;
    }

    private void addItems(PDOutlineItem item, int depth, List<TocEntry> entries,
            Set<COSDictionary> seen) throws IOException {
        for (; item != null && seen.add(item.getCOSObject()); item = item.getNextSibling()) {
            PDPage target = item.findDestinationPage(document);
            int page = target == null ? 0 : Math.max(0, document.getPages().indexOf(target));
            String title = item.getTitle();
            entries.add(new TocEntry(title == null ? "" : title.trim(), depth, page));
            addItems(item.getFirstChild(), depth + 1, entries, seen);
        }
    }

    /**
     * URI and internal links of a zero-based page, with rectangles as fractions of the page as
     * it is displayed: crop box, top-down, turned by the page's rotation.
     */
    public List<LinkTarget> readPageLinks(int page) throws IOException {
        PDPage pdPage = document.getPage(page);
        PDRectangle crop = pdPage.getCropBox();
        List<LinkTarget> links = new ArrayList<>();
        for (PDAnnotation annotation : pdPage.getAnnotations()) {
            if (!(annotation instanceof PDAnnotationLink)) continue;
            PDAnnotationLink link = (PDAnnotationLink) annotation;
            PDAction action = link.getAction();
            PDDestination destination = link.getDestination();
            String url = null;
            if (action instanceof PDActionURI) {
                url = ((PDActionURI) action).getURI();
            } else if (action instanceof PDActionGoTo) {
                destination = ((PDActionGoTo) action).getDestination();
            }
            if (destination instanceof PDNamedDestination) {
                destination = document.getDocumentCatalog()
                        .findNamedDestinationPage((PDNamedDestination) destination);
            }
            int target = destination instanceof PDPageDestination
                    ? ((PDPageDestination) destination).retrievePageNumber() : -1;
            if (url == null && target < 0) continue;
            PDRectangle rect = annotation.getRectangle();
            if (rect == null) continue;
            float x0 = (rect.getLowerLeftX() - crop.getLowerLeftX()) / crop.getWidth();
            float x1 = (rect.getUpperRightX() - crop.getLowerLeftX()) / crop.getWidth();
            float y0 = (crop.getUpperRightY() - rect.getUpperRightY()) / crop.getHeight();
            float y1 = (crop.getUpperRightY() - rect.getLowerLeftY()) / crop.getHeight();
            // The page is shown turned clockwise by its rotation.
            switch (pdPage.getRotation()) {
                case 90 -> links.add(new LinkTarget(1 - y1, x0, 1 - y0, x1, target, url));
                case 180 -> links.add(new LinkTarget(1 - x1, 1 - y1, 1 - x0, 1 - y0, target, url));
                case 270 -> links.add(new LinkTarget(y0, 1 - x1, y1, 1 - x0, target, url));
                default -> links.add(new LinkTarget(x0, y0, x1, y1, target, url));
            }
        }
        return links;
    }

    @Override public void close() throws IOException {
        document.close();
    }
}
