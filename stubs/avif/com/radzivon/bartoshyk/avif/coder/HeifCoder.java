/*
 * Stand-in for HeifCoder of the avif-coder library (com.github.awxkee:avif-coder), which is not on
 * Maven Central and whose native code loads only on Android. It keeps the members the app calls and
 * decodes HEIC/HEIF/AVIF for real through libheif, by the JNI library umai_heif (stubs/avif/umai_heif.c).
 */
package com.radzivon.bartoshyk.avif.coder;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.IOException;

public class HeifCoder {
    static {
        System.loadLibrary("umai_heif");
    }

    /** Size of the primary image. */
    public Size getSize(byte[] data) throws IOException {
        int[] size = sizeNative(data);
        return new Size(size[0], size[1]);
    }

    /**
     * Decodes the primary image into ARGB_8888, scaled to fit inside width x height with its aspect
     * ratio kept (ScaleMode.FIT, the only mode the app asks for).
     */
    public Bitmap decodeSampled(byte[] data, int width, int height, PreferredColorConfig config,
            ScaleMode mode, ScalingQuality quality) throws IOException {
        int[] size = sizeNative(data);
        double scale = Math.min(width / (double) size[0], height / (double) size[1]);
        width = Math.max(1, (int) Math.round(size[0] * scale));
        height = Math.max(1, (int) Math.round(size[1] * scale));
        int[] pixels = decodeNative(data, width, height);
        return Bitmap.createBitmap(pixels, 2, width, width, height, Bitmap.Config.ARGB_8888);
    }

    private static native int[] sizeNative(byte[] data) throws IOException;
    private static native int[] decodeNative(byte[] data, int width, int height) throws IOException;
}
