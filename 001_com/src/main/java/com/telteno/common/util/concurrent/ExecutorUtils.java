package com.telteno.common.util.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * Stopping executors.
 */
public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * Shuts the executor down and waits up to the timeout for running tasks; tasks still running
     * then are interrupted. An interrupt of the waiting thread is kept set.
     *
     * @return whether all tasks finished in time
     */
    public static boolean shutdownAndWait(ExecutorService executor, long timeoutMillis) {
        // Waits on the calling thread; a timeout returns false, and only an interrupt lands in the
        // catch below.
        try {
            return FExecutors.shutdownAndWait(executor, timeoutMillis);
        } catch (InterruptedException e) {
            // Interrupted while waiting: the running tasks are stopped at once. Catching the
            // exception cleared the thread's flag, so it is set again below.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
