/*
 * Creates executors whose threads are all daemon threads, and adds a JVM shutdown hook that stops
 * an executor. The hook cancels a given future, then waits a bounded time for the executor's tasks
 * to end.
 */
package com.dorbevia.kiddietv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    public static ScheduledExecutorService generateScheduledExecutorService(int threadCount) {
        ThreadFactory threadFactory = generateDaemonThreadFactory();
        // A count of 1, 0 or less yields a single-thread scheduler rather than an error.
        if (threadCount > 1) {
            return Executors.newScheduledThreadPool(threadCount, threadFactory);
        } else {
            return Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
    }

    public static ExecutorService generateFixedExecutorService(int threadCount) {
        return Executors.newFixedThreadPool(threadCount, generateDaemonThreadFactory());
    }

    public static ThreadFactory generateDaemonThreadFactory() {
        return runnable -> {
            Thread daemon = Executors.defaultThreadFactory().newThread(runnable);
            // Daemon threads do not keep the JVM alive at exit.
            daemon.setDaemon(true);
            return daemon;
        };
    }

    /**
     * Each call registers its own hook; the hook cancels the future with an interrupt, waits up to
     * 5 s, then calls shutdownNow.
     */
    public static void addSafeShutdownHandling(ExecutorService executor, Future<?> scheduledFuture) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                // Interruption while waiting also ends in shutdownNow.
                executor.shutdownNow();
            }
        }));
    }
}
