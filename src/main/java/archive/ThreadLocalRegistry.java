/*
 * Holds one shared raw ThreadLocal and, when the class loads, registers with POI's ThreadLocalUtil a
 * cleaner that removes it.
 */
package archive;

import org.apache.poi.util.ThreadLocalUtil;

public abstract class ThreadLocalRegistry {
    public static final ThreadLocal threadLocal_;

    public ThreadLocalRegistry() {
        super();
    }

    static {
        threadLocal_ = new ThreadLocal();
        ThreadLocalUtil.registerCleaner(ThreadLocalRegistry.threadLocal_::remove);
    }
}
