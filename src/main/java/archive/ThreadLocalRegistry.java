/*
 * Holds one shared raw ThreadLocal and, when the class loads, registers with Registry a
 * DismissDialogTask built around it.
 */
package archive;

import common.Registry;

import tasks.DismissDialogTask;

public abstract class ThreadLocalRegistry {
    public static final ThreadLocal threadLocal_;

    public ThreadLocalRegistry() {
        super();
    }

    static {
        threadLocal_ = new ThreadLocal();
        Registry.register(new DismissDialogTask(ThreadLocalRegistry.threadLocal_, 3));
    }
}
