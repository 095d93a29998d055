/*
 * A LongConsumer that ignores every value, for calls that require a progress callback but have no
 * use for one.
 */
package app.reader;

import java.util.function.LongConsumer;

public final class NoOpLongConsumer implements LongConsumer {
    @Override
    public final void accept(long value) {
    }
}
