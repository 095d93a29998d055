/*
 * Builds small PDFs in memory with PDFBox, saves them to a temporary file and opens them with
 * PdfLinkReader. One test checks that the outline comes out depth-first with trimmed titles,
 * nesting depths and zero-based page numbers, and that a cycle in the outline does not repeat
 * entries. The other checks that a document without form fields has no flattened copy.
 * addFilledField is public so other tests can build a document that does have a filled field.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.reader.TocEntry;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfLinkReaderTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Saves doc and then closes it, so the caller must not use doc afterward; the reader works
     * only on the returned file.
     */
    private File save(PDDocument doc) throws Exception {
        File file = temp.newFile();
        doc.save(file);
        doc.close();
        return file;
    }

    /**
     * Builds a destination that shows the whole given page.
     */
    private static PDPageFitDestination destination(PDPage page) {
        PDPageFitDestination destination = new PDPageFitDestination();
        destination.setPage(page);
        return destination;
    }

    @Test
    public void outlineIsReadDepthFirstAndALoopEndsIt() throws Exception {
        PDDocument doc = new PDDocument();
        // Three blank pages let the destinations point at pages 0, 1 and 2 out of order.
        for (int i = 0; i < 3; i++) doc.addPage(new PDPage());
        PDDocumentOutline outline = new PDDocumentOutline();
        doc.getDocumentCatalog().setDocumentOutline(outline);
        PDOutlineItem chapter = new PDOutlineItem();
        chapter.setTitle(" Chapter ");
        chapter.setDestination(destination(doc.getPage(0)));
        PDOutlineItem section = new PDOutlineItem();
        section.setTitle("Section");
        section.setDestination(destination(doc.getPage(2)));
        // section becomes chapter's only child, while chapter and appendix become the two
        // top-level items.
        chapter.addLast(section);
        PDOutlineItem appendix = new PDOutlineItem();
        appendix.setTitle("Appendix");
        appendix.setDestination(destination(doc.getPage(1)));
        outline.addLast(chapter);
        outline.addLast(appendix);
        // The section's children lead back to the first chapter.
        section.getCOSObject().setItem(COSName.FIRST, chapter.getCOSObject());

        // The cycle must stop the walk, so exactly three entries come back instead of chapter
        // repeating under section.
        try (PdfLinkReader reader = new PdfLinkReader(save(doc))) {
            List<TocEntry> entries = reader.readOutline();
            assertEquals(3, entries.size());
            // " Chapter " is expected trimmed, depth counts nesting from 0, and page is the
            // zero-based index of the destination page, so appendix on the second page gives 1.
            String[] titles = {"Chapter", "Section", "Appendix"};
            int[] depths = {0, 1, 0};
            int[] pages = {0, 2, 1};
            for (int i = 0; i < 3; i++) {
                assertEquals(titles[i], entries.get(i).title);
                assertEquals(depths[i], entries.get(i).depth);
                assertEquals(pages[i], entries.get(i).page);
            }
        }
    }

    /** A text field of doc, filled with "MMMM" in 40-point Helvetica, its widget at rect on page. */
    public static void addFilledField(PDDocument doc, PDPage page, PDRectangle rect) throws Exception {
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        PDResources resources = new PDResources();
        // The font is registered under the name Helv so that the default appearance string "/Helv
        // 40 Tf 0 g", 40-point text in black, can resolve it.
        resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
        form.setDefaultResources(resources);
        form.setDefaultAppearance("/Helv 40 Tf 0 g");
        PDTextField field = new PDTextField(form);
        field.setPartialName("name");
        // A new text field comes with one widget, which receives the rectangle and page here.
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(rect);
        widget.setPage(page);
        // Adding the widget to the page's annotations is what places the field on that page.
        page.getAnnotations().add(widget);
        form.getFields().add(field);
        // The value is set last, once the form's defaults and the widget's rectangle are in place,
        // because PDFBox builds the widget's appearance from them when the value is set.
        field.setValue("MMMM");
    }

    /** Flattening itself runs through the app in DocumentSessionPdfTest. */
    @Test
    public void flattenedCopyIsNullWithoutFormFields() throws Exception {
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        try (PdfLinkReader reader = new PdfLinkReader(save(doc))) {
            // A one-page document with no AcroForm yields null rather than a file in the given
            // folder.
            assertNull(reader.createFlattenedCopy(temp.getRoot()));
        }
    }
}
