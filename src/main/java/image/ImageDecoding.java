/*
 * Image helpers for DocumentSession's image pages: whether a type is TIFF, an image's width and
 * height without decoding its pixels, and SVG parsing through AndroidSVG.
 */
package image;

import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Size;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.radzivon.bartoshyk.avif.coder.HeifCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ImageDecoding {
    public static boolean isTiff(String type) {
        return type.equals("tif") || type.equals("tiff");
    }

    /** {width, height} of the image; data that is not an image of that type throws IOException. */
    public static int[] readSize(String type, byte[] data) throws IOException {
        if (type.equals("heic") || type.equals("heif") || type.equals("avif")) {
            Size size = new HeifCoder().getSize(data);
            return new int[] { size.getWidth(), size.getHeight() };
        }
        if (type.equals("svg")) {
            SVG svg = parseSvg(data);
            // Without its own width and height (or with percentages) the viewBox gives the size.
            RectF viewBox = svg.getDocumentViewBox();
            float width = svg.getDocumentWidth(), height = svg.getDocumentHeight();
            if ((width <= 0 || height <= 0) && viewBox != null) {
                width = viewBox.width();
                height = viewBox.height();
            }
            if (width <= 0 || height <= 0) throw new IOException("Не удалось прочитать изображение.");
            return new int[] { (int) Math.ceil(width), (int) Math.ceil(height) };
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Не удалось прочитать изображение.");
        return new int[] { options.outWidth, options.outHeight };
    }

    public static SVG parseSvg(byte[] data) throws IOException {
        try {
            return SVG.getFromInputStream(new ByteArrayInputStream(data));
        } catch (SVGParseException e) {
            throw new IOException("Не удалось прочитать изображение.", e);
        }
    }
}
