/*
 * Loads an OPDS cover thumbnail in two phases of one class. The first constructor builds a
 * background job that downloads and downsamples the image and then posts a second-phase instance
 * to the UI thread. That instance caches and shows the bitmap. The generation and the ImageView tag
 * checks keep results from an older browser generation, or for a view now showing another URL, off
 * screen.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import auth.AuthSession;
import app.net.UrlValidator;

import java.io.ByteArrayOutputStream;
import java.net.URL;

public final class CoverImageTask implements Runnable {
    public final OpdsBrowser host;
    public final String url;
    public final Object value;
    public final CancelableRequest token;
    public final long generation;
    public final ImageView view;
    public final int phase;

    public CoverImageTask(OpdsBrowser host, String url, AuthSession value, CancelableRequest token, long generation, ImageView view) {
        this.phase = 0;
        this.host = host;
        this.url = url;
        this.value = value;
        this.token = token;
        this.generation = generation;
        this.view = view;
    }

    public CoverImageTask(OpdsBrowser host, CancelableRequest token, long generation, Bitmap value, String url, ImageView view) {
        this.phase = 1;
        this.host = host;
        this.token = token;
        this.generation = generation;
        this.value = value;
        this.url = url;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (phase) {
            case 0: {
                OpdsBrowser browser = (OpdsBrowser) host;
                String coverUrl = (String) url;
                AuthSession session = (AuthSession) value;
                CancelableRequest request = (CancelableRequest) token;
                long generation = this.generation;
                ImageView target = (ImageView) view;
                Bitmap bitmap = null;
                try {
                    UrlValidator fetcher = browser.urlValidator;
                    URL imageUrl = UrlValidator.parse(coverUrl);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The download is capped at 2097152 bytes (2 MiB).
                    fetcher.download(imageUrl, session, request, bytes, 2097152L, new NoOpLongConsumer());
                    byte[] data = bytes.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This first decode only reads dimensions; an image of unknown size or with a
                    // side above 16384 pixels is skipped and leaves bitmap null.
                    BitmapFactory.decodeByteArray((byte[]) data, (int)0, (int)data.length, (BitmapFactory.Options)bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth <= 16384 && bounds.outHeight <= 16384) {
                        bounds.inJustDecodeBounds = false;
                        bounds.inSampleSize = 1;
                        // Doubles the sample size until the image fits 160 by 220: 1200x1800
                        // reaches 8 (150x225, still too tall), then 16 (75x112).
                        while (bounds.outWidth / bounds.inSampleSize > 160 || bounds.outHeight / bounds.inSampleSize > 220) {
                            bounds.inSampleSize *= 2;
                        }
                        bitmap = BitmapFactory.decodeByteArray((byte[]) data, (int)0, (int)data.length, (BitmapFactory.Options)bounds);
                    }
                }
                catch (Exception | OutOfMemoryError ignored) {
                    bitmap = null;
                }
                browser.activity.runOnUiThread(new CoverImageTask(browser, request, generation, bitmap, coverUrl, target));
                break;
            }
            default: {
                CancelableRequest request = (CancelableRequest) token;
                long generation = this.generation;
                Bitmap bitmap = (Bitmap) value;
                String coverUrl = (String) url;
                ImageView target = (ImageView) view;
                OpdsBrowser browser = (OpdsBrowser) host;
                browser.tasks.remove(request);
                // Results for a closed browser or an older generation are recycled instead of
                // cached.
                if (browser.closed || generation != browser.generation) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    break;
                }
                if (bitmap == null) break;
                browser.bitmapCache.put(coverUrl, bitmap);
                // The bitmap is cached before this check, so it stays cached even when the view
                // now carries another URL.
                if (!coverUrl.equals(target.getTag())) break;
                target.clearColorFilter();
                target.setImageBitmap(bitmap);
            }
        }
    }
}
