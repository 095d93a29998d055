/*
 * Receives the bytes an extraction thread writes into a pipe, counts the bytes handed out, and
 * surfaces the writer's stored failure as an IOException once the pipe reports end of stream. When
 * the count first reaches limit, one more byte is read ahead into pendingByte and served on the
 * next read, so at that moment the end of stream or the failure is already known.
 */
package extractor;

import java.io.IOException;
import java.io.PipedInputStream;

public final class SizeLimitedPipeStream extends PipedInputStream {
    public final long limit;
    public long bytesRead;
    public boolean inRead;
    // Volatile field — written by extraction thread, read by reading thread.
    public volatile Throwable error;
    public int pendingByte = -1;

    public SizeLimitedPipeStream(long limit, int pipeSize) {
        super(pipeSize);
        this.limit = limit;
    }

    @Override
    public synchronized int read() throws IOException {
        Throwable err;
        // Nested call made by super.read(byte[], int, int).
        if (inRead) {
            return super.read();
        }
        if (pendingByte >= 0) {
            int b = pendingByte;
            pendingByte = -1;
            return b;
        }
        int result = super.read();
        err = error;
        if (result == -1 && err != null) {
            throw new IOException("Extraction failed", err);
        }
        // The post-increment compares the old count, so look-ahead runs only on the byte that
        // brings the count to limit; with limit 3 it runs after the third byte and never again.
        if (result >= 0 && bytesRead++ < limit && bytesRead >= limit) {
             pendingByte = super.read();
             err = error;
             if (pendingByte == -1 && err != null) {
                 throw new IOException("Extraction failed", err);
             }
        }
        return result;
    }

    @Override
    public synchronized int read(byte[] buf, int off, int len) throws IOException {
        Throwable err;
        // A pending look-ahead byte is returned alone, as a one-byte result, before the pipe is
        // read again.
        if (len > 0 && pendingByte >= 0) {
            buf[off] = (byte) pendingByte;
            pendingByte = -1;
            return 1;
        }
        inRead = true;
        int result;
        try {
            result = super.read(buf, off, len);
            err = error;
            if (result == -1 && err != null) {
                throw new IOException("Extraction failed", err);
            }
        } finally {
            inRead = false;
        }
        if (result > 0) {
            long previous = bytesRead;
            bytesRead += result;
            // Same crossing test as read(): with limit 10, a previous count of 8 and a 4-byte
            // result, the count becomes 12 and one byte is read ahead, which may be -1 at end of
            // stream.
            if (previous < limit && bytesRead >= limit) {
                pendingByte = super.read();
                err = error;
                if (pendingByte == -1 && err != null) {
                    throw new IOException("Extraction failed", err);
                }
            }
        }

        return result;
    }
}
