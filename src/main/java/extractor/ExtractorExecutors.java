/*
 * Holds the shared thread-name counter and the pool that runs extraction tasks.
 */
package extractor;

public abstract class ExtractorExecutors {
    public static final java.util.concurrent.atomic.AtomicLong threadCounter
            = new java.util.concurrent.atomic.AtomicLong();
    /**
     * With core size 0 and a SynchronousQueue nothing waits in a queue: each task reuses an idle
     * thread or starts one, up to max-threads (default Integer.MAX_VALUE), beyond which the
     * default policy rejects it; idle threads end after the keep-alive seconds, default 5.
     */
    public static final java.util.concurrent.ThreadPoolExecutor executor = new java.util.concurrent.ThreadPoolExecutor(0,
            (Integer) RarArchive.systemProperty("junrar.extractor.max-threads",
                    new MappingFunction(0), Integer.MAX_VALUE),
            (Integer) RarArchive.systemProperty("junrar.extractor.thread-keep-alive-seconds",
                    new MappingFunction(0), 5),
            java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.SynchronousQueue<>(),
            new ExtractorThreadFactory());

}
