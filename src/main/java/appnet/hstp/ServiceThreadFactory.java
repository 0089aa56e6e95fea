package appnet.hstp;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceThreadFactory {

    private ServiceThreadFactory() {
    }

    /**
     * The engine's worker pool. Handlers block on streams that other workers feed, so it grows a
     * thread for each task that finds none idle.
     */
    public static ThreadPoolExecutor createThreadPoolExecutor(String engineId) {
        AtomicInteger count = new AtomicInteger();
        // With no core threads and a SynchronousQueue, the pool never queues work and idle threads
        // end after 60 seconds.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "hstp-" + engineId + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });
    }
}
