/*
 * Downloads one feed link into a temporary file in the app cache directory and wraps it as a
 * download result, naming it from the entry title and the link's format.
 */
package app.reader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class OpdsDownloader implements FeedLoader {
   public final OpdsBrowser client;
   public final URL url;
   public final OpdsFeed entry;
   public final FeedLink link;

   public OpdsDownloader(OpdsBrowser client, URL url, OpdsFeed entry, FeedLink link) {
      this.client = client;
      this.url = url;
      this.entry = entry;
      this.link = link;
   }

   @Override
   public final Object load(CancelableRequest request) throws IOException {
      String title = this.entry.title;
      // The file is created before the try, so any failure in the download or naming deletes the
      // partial file and rethrows the original error.
      File file = File.createTempFile("opds-", ".tmp", client.activity.getCacheDir());
      try {
         client.urlValidator.downloadTo(url, client.authSession, request, file, new NoOpLongConsumer());
         if (title.isEmpty()) {
            title = "book";
         }
         // Long titles are cut down to at most 150 code points.
         String name = title.length() > 180
               ? title.substring(0, title.offsetByCodePoints(0, Math.min(150, title.codePointCount(0, title.length()))))
               : title;
         // Truncation starts only above 180 UTF-16 units: a 200-char title keeps its first 150
         // code points, while a 170-char title is kept whole.
         return new FileRef(file, FileNameUtil.displayName(name, link.getFormat()), link.getFormat());
      } catch (Throwable ex) {
         file.delete();
         throw ex;
      }
   }
}
