/*
 * Stand-in for the device's PdfRenderer (pdfium), which Robolectric cannot run: a Robolectric
 * shadow of android.graphics.pdf.PdfRenderer and PdfRenderer.Page that parses and draws through
 * pdfbox-android. Test scope only; registered in src/test/resources/robolectric.properties.
 * Like the platform class it owns the descriptor once built, keeps one page open at a time,
 * gives page sizes in points, renders into the given bitmap with the given transform, and
 * refuses broken files (IOException) and password-protected ones (SecurityException).
 */
package pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;
    private PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor is read from its start but not closed: a failed constructor leaves it to
        // the caller, a built renderer closes it in close().
        byte[] data = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        try {
            document = PDDocument.load(data);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        this.input = input;
        renderer = new PDFRenderer(document);
        // pdfium draws a link only through its own appearance stream; pdfbox would make one with a border.
        renderer.setAnnotationsFilter(annotation -> !(annotation instanceof PDAnnotationLink)
                || annotation.getAppearance() != null);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return currentPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (currentPage != null) currentPage.close();
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
        }
        document = null;
    }

    @Implementation
    protected void finalize() {
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private float width;
        private float height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            PDRectangle crop = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = turned ? crop.getHeight() : crop.getWidth();
            height = turned ? crop.getWidth() : crop.getHeight();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) width;
        }

        @Implementation
        protected int getHeight() {
            return (int) height;
        }

        /** Without a transform the page is scaled to fill the clip, or else the whole bitmap. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (owner == null) throw new IllegalStateException("Already closed");
            Canvas canvas = new Canvas(destination);
            Rect area = destClip != null ? destClip
                    : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            canvas.clipRect(area);
            if (transform == null) {
                canvas.translate(area.left, area.top);
                canvas.scale(area.width() / width, area.height() / height);
            } else {
                canvas.concat(transform);
            }
            // pdfbox fills the page with the paint first; the platform leaves the pixels below.
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            try {
                owner.renderer.renderPageToGraphics(index, paint, canvas);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void close() {
            if (owner == null) throw new IllegalStateException("Already closed");
            owner.currentPage = null;
            owner = null;
        }

        @Implementation
        protected void finalize() {
        }
    }
}
