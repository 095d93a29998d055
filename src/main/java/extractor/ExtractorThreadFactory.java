/*
 * Creates daemon extractor threads named with a shared counter, such as junrar-extractor-0 then
 * junrar-extractor-1, so they do not keep the JVM running.
 */
package extractor;

import java.util.concurrent.ThreadFactory;

public final class ExtractorThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "junrar-extractor-"
                + ExtractorExecutors.threadCounter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
