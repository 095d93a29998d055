/*
 * Wraps another stream and checks every read for thread interruption and a byte budget, so a
 * worker reading expanded input can be stopped or capped.
 */
package app.reader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A counting input stream that stops reading with an InterruptedIOException when the
 * current thread is interrupted and with an IOException once more than 512 MB were read.
 */
public final class LimitedInputStream extends FilterInputStream {

    /**
     * Number of bytes read so far from this stream.
     */
    public long bytesRead;

    /**
     * Constructs a new instance wrapping the given stream.
     *
     * @param in underlying input stream
     */
    public LimitedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public final int read() throws IOException {
        int value = super.read();
        // End of stream (-1) adds nothing to the count, but the interrupt check still runs.
        countBytes(value < 0 ? 0 : 1);

        return value;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // A count of -1 at end of stream passes through countBytes without changing bytesRead.
        int count = in.read(b, off, len);
        countBytes(count);

        return count;
    }

    /**
     * The interrupt check runs after the underlying read has returned. The limit is 536,870,912
     * bytes, so reading exactly that many still succeeds.
     */
    public final void countBytes(int count) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
        }

        if (count > 0) {
            bytesRead += count;
            if (bytesRead > (512L * 1024 * 1024)) {
                throw new IOException("FB2 exceeds the 512 MB expanded input limit.");
            }
        }
    }
}
