/*
 * Wraps a native DjVu handle: the constructor opens it, pageCount and renderPage read through it,
 * and close frees it. renderPage sizes an ARGB bitmap from the page bounds and the viewport, then
 * has native code fill it.
 */
package kz.sellevex.pdf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Native DjVu document handle. Pages are rendered into bitmaps of at most
 * about four million pixels.
 */
public final class DjvuDocument implements AutoCloseable {
    static {
        System.loadLibrary("umai_djvu");
    }

    public long handle;

    public DjvuDocument(File file) { handle = openNative(file.getAbsolutePath()); }
    public final int pageCount() { return countNative(handle); }

    /**
     * Zeroing the handle after freeing it makes a second close do nothing instead of freeing the
     * same handle again.
     */
    @Override public final void close() { if (handle != 0) { closeNative(handle); handle = 0; } }

    public final Bitmap renderPage(int page, int viewport) throws IOException {
        int[] bounds = sizeNative(handle, page);
        double aspect = bounds[1] / (double) bounds[0];
        // Width is the viewport, capped so that width times height stays near four million pixels.
        // For a 1000x2000 page (aspect 2) the cap is 1414, so viewport 1080 gives 1080x2160.
        int width = Math.max(1, (int)Math.min(viewport, Math.sqrt(4_000_000d / aspect)));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, (int)Math.min(4_000_000d, width * aspect)),
                Bitmap.Config.ARGB_8888);
        try {
            renderNative(handle, page, bitmap);
            return bitmap;
        } catch (IOException | RuntimeException | OutOfMemoryError error) {
            // The bitmap is recycled before rethrowing, so a failed render does not keep its pixel
            // memory.
            bitmap.recycle();
            throw error;
        }
    }

    private static native long openNative(String path);
    private static native void closeNative(long handle);
    private static native int countNative(long handle);
    private static native int[] sizeNative(long handle, int page);
    private static native void renderNative(long handle, int page, Bitmap target) throws IOException;
}
