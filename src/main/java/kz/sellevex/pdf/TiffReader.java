/*
 * Decodes one TIFF page into a bitmap through native code, passing maxDimension along. count
 * exposes the native page count.
 */
package kz.sellevex.pdf;

import android.graphics.Bitmap;

import java.io.File;

abstract class TiffReader {
    static {
        System.loadLibrary("umai_tiff");
    }

    public static Bitmap decodePage(File file, int pageIndex, int maxDimension) {
        // The native result holds width and height followed by the ARGB pixels.
        int[] pixels = pixels(file.getAbsolutePath(), pageIndex, maxDimension);
        return Bitmap.createBitmap(
                pixels, 2, pixels[0], pixels[0], pixels[1], Bitmap.Config.ARGB_8888);
    }

    public static native int count(String path);
    private static native int[] pixels(String path, int pageIndex, int maxDimension);
}
