package com.telteno.fspms.api.policy;

/**
 * Provides policy serial numbers.
 */
public interface SerialNumbers {
    /**
     * Gets the next serial number.
     */
    String getNextSerialNumber();
}
