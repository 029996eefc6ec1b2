package com.telteno.common.status;

/**
 * A managed device that reports status.
 */
public interface Device {

    /**
     * Identifies the device whose status is stored.
     */
    long getId();
}
