package com.telteno.common.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stopping executors, for callers that handle interrupts themselves.
 */
public final class FExecutors {

    private FExecutors() {
    }

    /**
     * Shuts the executor down and waits up to the timeout for running tasks; tasks still running
     * then are interrupted.
     *
     * @return whether all tasks finished in time
     */
    public static boolean shutdownAndWait(ExecutorService executor, long timeoutMillis) throws InterruptedException {
        // Rejects new tasks first, so the wait covers only tasks already submitted.
        executor.shutdown();
        if (executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
            return true;
        }
        // Interrupts tasks still running but does not wait again, so some may still run after
        // false is returned.
        executor.shutdownNow();
        return false;
    }
}
