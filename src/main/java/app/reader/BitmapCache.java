/*
 * Bounds a bitmap cache by memory rather than entry count, so maxSize is in bytes: a 1080x1920
 * ARGB_8888 bitmap counts 8,294,400.
 */
package app.reader;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
