/*
 * Collects one base64-encoded image in a temporary file, then decodes it into a second cache file
 * registered under a random key. Callers write the encoded text through encodedWriter, may set
 * aborted, and then call finishImage once. close discards the encoded file and runs on every path
 * out of finishImage. The decoded file survives only if it is registered in the cache's entries
 * map.
 */
package app.reader;

import java.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ImageExtractor implements AutoCloseable {
   public long size;
   /**
    * When set before finishImage, the encoded data is discarded and finishImage returns null.
    */
   public boolean aborted;
   public final BookTempStorage cache;
   public final String mimeType;
   public final File encodedFile;
   public BufferedWriter encodedWriter;

   public ImageExtractor(BookTempStorage cache, String mimeType) throws IOException {
      this.cache = cache;
      this.mimeType = mimeType;
      this.encodedFile = BookTempStorage.createImageFile(cache, ".base64");
      this.encodedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.encodedFile), StandardCharsets.US_ASCII));
   }

   public final String finishImage() throws IOException {
      // The writer is closed first so that all buffered text is on disk before it is read back for
      // decoding.
      this.encodedWriter.close();
      this.encodedWriter = null;

      if (this.aborted) {
         this.close();
         return null;
      }

      File imageFile = BookTempStorage.createImageFile(this.cache, ".image");
      boolean success = false;
      String id = null;

      try {
         // The MIME decoder accepts base64 text that is split across lines.
         try (InputStream decoded = Base64.getMimeDecoder().wrap(new BufferedInputStream(new FileInputStream(this.encodedFile), 65536));
              OutputStream output = new BufferedOutputStream(new FileOutputStream(imageFile), 65536)) {
            byte[] buffer = new byte[16384];
            long written = 0L;

            while (true) {
               int read;
               try {
                  read = decoded.read(buffer);
               } catch (IOException e) {
                  // Undecodable data: the image is dropped.
                  break;
               }

               if (read < 0) {
                  // Zero decoded bytes register nothing; otherwise registration happens under the
                  // cache lock and is skipped when the cache is closed.
                  if (written != 0L) {
                     String candidate = "https://reader.invalid/images/" + UUID.randomUUID();
                     synchronized (this.cache) {
                        if (!this.cache.closed) {
                           this.cache.entries.put(candidate, new CacheEntry(imageFile, this.mimeType));
                           success = true;
                           id = candidate;
                        }
                     }
                  }
                  break;
               }

               written += read;
               // Images larger than 32 MiB are dropped.
               if (written > 33554432L) {
                  break;
               }

               output.write(buffer, 0, read);
            }
         }
      } catch (Throwable throwable) {
         // A file registered before its stream failed to close may be cut short, so its entry is
         // taken back and the file is deleted in either case.
         if (success) {
            synchronized (this.cache) {
               this.cache.entries.remove(id);
            }
         }
         BookTempStorage.deleteImageFile(this.cache, imageFile);

         this.close();
         throw throwable;
      }

      // id stays null after a decode error, an empty image, the size limit or a closed cache, and
      // the partial file is then removed.
      if (id == null) {
         BookTempStorage.deleteImageFile(this.cache, imageFile);
      }

      this.close();
      return id;
   }

   @Override
   public final void close() throws IOException {
      Writer writer = this.encodedWriter;
      if (writer != null) {
         writer.close();
         this.encodedWriter = null;
      }

      BookTempStorage.deleteImageFile(this.cache, this.encodedFile);
   }
}
