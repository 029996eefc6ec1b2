/*
 * Unchecked exception, with or without a message, for this reporting package.
 */
package com.telteno.fspms.service.reporting;

public class FormatException extends RuntimeException {

    public FormatException() {
    }

    public FormatException(String message) {
        super(message);
    }
}
