/*
 * Tells a running search when to stop. It returns true once the shared cancel flag is set or the
 * owning activity is destroyed.
 */
package app.reader;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kz.sellevex.pdf.MainActivity;

/** Reports whether a running search should stop. */
public final class SearchContinuation implements BooleanSupplier {
    public final int mode;
    public final MainActivity activity;
    public final AtomicBoolean cancelled;

    public SearchContinuation(MainActivity activity, AtomicBoolean cancelled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.cancelled = cancelled;
    }

    @Override public boolean getAsBoolean() {
        // Both branches compute the same result, so the mode value currently makes no difference.
        switch (mode) {
        case 0: {
            MainActivity owner = activity;
            AtomicBoolean cancelled = this.cancelled;
            return cancelled.get()
                || owner.destroyed;
        }
        default: {
            MainActivity owner = activity;
            AtomicBoolean cancelled = this.cancelled;
            return cancelled.get()
                || owner.destroyed;
        }
        }
    }
}
