package com.telteno.common.lang;

import org.slf4j.Logger;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Wraps the runnable so that an exception it throws is logged instead of propagated; used for
     * scheduled tasks, which an escaping exception would cancel.
     */
    public static Runnable protect(Runnable runnable, Logger logger) {
        return () -> executeProtected(runnable, logger);
    }

    /**
     * Wraps the runnable so that an exception it throws is passed to the handler instead of
     * propagated.
     */
    public static Runnable protect(Runnable runnable, Thread.UncaughtExceptionHandler handler) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                handler.uncaughtException(Thread.currentThread(), e);
            }
        };
    }

    public static void executeProtected(Runnable runnable, Logger logger) {
        try {
            runnable.run();
        } catch (Throwable e) {
            // Also catches Error, so a scheduled task keeps running after one.
            logger.error("Internal error", e);
        }
    }

    /**
     * Sleeps for the whole period even if interrupted; the interrupted status is restored
     * afterwards.
     */
    public static void sleepWithoutInterruption(long millis) {
        boolean interrupted = false;
        // A fixed deadline, with the remainder recomputed after each wake, so interrupts never
        // lengthen the total. Zero or negative millis skips the loop.
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // Restoring the status here would make the next sleep throw at once and spin until
                // the deadline.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits on the monitor of the object, which the caller must own; an interrupt ends the wait
     * like a notification, without an exception.
     */
    public static void waitWithoutInterruption(Object monitor) {
        try {
            // The exception clears the interrupted status, and it is not set again.
            monitor.wait();
        } catch (InterruptedException e) {
            // the caller re-checks its condition, as after a notification
        }
    }
}
