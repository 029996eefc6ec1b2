package com.telteno.common.registration;

/**
 * Issues registration tokens.
 */
public interface TokenGenerator {

    /**
     * A token for the customer (empty for an evaluation token) and installation, valid for
     * {@code validity} milliseconds from now; a notification is due during the last
     * {@code notificationPeriod} milliseconds (0 for none).
     */
    String generate(String customerNumber, String installationId, long validity, long notificationPeriod);
}
