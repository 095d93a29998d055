/*
 * Discards every byte written, for calls that need an OutputStream but no output.
 */
package extractor;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {
        /* discard */
    }
}
