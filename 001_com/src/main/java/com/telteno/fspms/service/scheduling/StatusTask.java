package com.telteno.fspms.service.scheduling;

/**
 * Runnable task that returns status: true for successful execution and false otherwise.
 */
public interface StatusTask {
    /**
     * @return true if task completed successfully
     */
    boolean run();
}
