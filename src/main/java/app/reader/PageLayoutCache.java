/*
 * Holder for a HashMap created empty and an offsets array that starts null.
 */
package app.reader;

import java.util.HashMap;

public final class PageLayoutCache {
    public final HashMap cache;
    public int[] offsets;

    public PageLayoutCache() {
        this.cache = new HashMap<>();
    }
}
