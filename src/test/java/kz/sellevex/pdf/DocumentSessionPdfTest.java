/*
 * Opens PDFs straight through DocumentSession with the "pdf" type, using a cache folder inside the
 * temporary root. The first test builds a two-page document with a URI link and a filled form
 * field. It checks the page count, the rendered pixels, the link's position and that the flattened
 * temporary copy exists only until close. The second test feeds a damaged file and a
 * password-protected file. Both must fail with the same message, and afterwards no file descriptor
 * may still point at either file.
 */
package kz.sellevex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.reader.LinkTarget;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.PdfLinkReaderTest;

/**
 * DocumentSession's "pdf" branch, opened as the app opens it: what MainActivityTest and MenuJobsTest
 * (page rendering, text search, contents) leave out.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentSessionPdfTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Returns a path under the temporary root without creating it, so the session receives a
     * folder it may have to make itself.
     */
    private File cacheDir() {
        return new File(temp.getRoot(), "reader-images");
    }

    @Test
    public void pdfOpensWithItsFormFlattenedOnScreenAndItsLinks() throws Exception {
        PDDocument doc = new PDDocument();
        PDPage first = new PDPage(new PDRectangle(200, 100));
        PDPage second = new PDPage(new PDRectangle(200, 100));
        doc.addPage(first);
        doc.addPage(second);
        PDAnnotationLink link = new PDAnnotationLink();
        // PDF space has its origin at the bottom left, so this rectangle (y 0 to 50 on a 100-high
        // page) is the lower-left quarter of the page.
        link.setRectangle(new PDRectangle(0, 0, 100, 50));
        PDActionURI uri = new PDActionURI();
        uri.setURI("https://example.org/");
        link.setAction(uri);
        first.getAnnotations().add(link);
        // A filled form field on the first page: the session shows a flattened copy.
        PdfLinkReaderTest.addFilledField(doc, first, new PDRectangle(0, 50, 200, 50));
        File file = temp.newFile("form.pdf");
        doc.save(file);
        doc.close();

        DocumentSession session = new DocumentSession(file, "pdf", cacheDir(), false);
        // Read before close, because close removes this file; the final assertion checks that.
        File flattened = session.tempFile;
        try {
            assertEquals(2, session.pageCount);
            assertTrue(flattened.exists());
            // A requested width of 400 for a 200-wide page gives a scale of 2, so the 100-high
            // page renders 200 pixels high.
            Bitmap page = session.renderPage(0, 400);
            assertEquals(400, page.getWidth());
            assertEquals(200, page.getHeight());
            // The field's text is drawn in the top half; the rest is white paper.
            int dark = 0;
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 400; x++) {
                    // A pixel counts as dark when its red channel is under 128; more than 1000
                    // dark pixels in the top half show that the flattened field text was drawn.
                    if (Color.red(page.getPixel(x, y)) < 128) dark++;
                }
            }
            assertTrue("dark pixels: " + dark, dark > 1000);
            // Point (300, 150) is in the lower-right quarter, away from the field, so it must be
            // plain white.
            assertEquals(Color.WHITE, page.getPixel(300, 150));
            LinkTarget target = (LinkTarget) session.pageLinks(0).get(0);
            assertEquals("https://example.org/", target.url);
            // The link's upper edge sits at y 50 on a 100-high page, which is 0.5 of the height
            // measured from the top.
            assertEquals(0.5f, target.top, 1e-4f);
        } finally {
            session.close();
        }
        assertFalse(flattened.exists());
    }

    @Test
    public void brokenOrProtectedPdfIsRefusedAndLeavesNoDescriptorOpen() throws Exception {
        File broken = temp.newFile("broken.pdf");
        // A valid header followed by junk, so only the parse can reject it.
        Files.write(broken.toPath(), "%PDF-1.4\nnot really a document".getBytes("US-ASCII"));
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        // A user password means the document cannot be opened without one, and the session is
        // given none.
        doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
        File locked = temp.newFile("locked.pdf");
        doc.save(locked);
        doc.close();

        for (File file : new File[] {broken, locked}) {
            IOException e = assertThrows(IOException.class,
                    () -> new DocumentSession(file, "pdf", cacheDir(), false));
            assertEquals("PDF повреждён или защищён паролем.", e.getMessage());
            // The failed constructor must release whatever it opened on the file.
            assertEquals(0, openDescriptors(file));
        }
    }

    /**
     * Counts descriptors of this process by resolving each link in /proc/self/fd and comparing it
     * with the file's real path; toRealPath makes symlinked temp paths compare equal. A link that
     * cannot be read counts as no match.
     */
    private static long openDescriptors(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException | UnsupportedOperationException e) {
                    return false;
                }
            }).count();
        }
    }
}
