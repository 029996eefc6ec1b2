/*
 * Unchecked exception for byte ranges that cannot be served; it is built without suppression or a
 * stack trace.
 */
package com.telteno.fspms.guts2;

public class InvalidRangeRequestedException extends RuntimeException {
    public InvalidRangeRequestedException(String message) {
        super(message, null, /* enableSuppression = */ false, /* writableStackTrace = */ false);
    }
}
