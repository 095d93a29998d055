/*
 * A LinkedHashMap capped at 2048 entries: each insertion past that evicts the eldest, which is
 * least recently used when accessOrder is true.
 */
package app.reader;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruPageCache extends LinkedHashMap {
    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > 2048;
    }

    public LruPageCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
