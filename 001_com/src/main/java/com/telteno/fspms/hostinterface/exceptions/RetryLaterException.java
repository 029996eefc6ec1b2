/*
 * Unchecked exception mapped to HTTP 409 Conflict, telling the caller to retry later; the
 * one-argument constructor delegates with a null cause.
 */
package com.telteno.fspms.hostinterface.exceptions;

import org.springframework.http.HttpStatus;

public final class RetryLaterException extends HostInterfaceException {
    private static final long serialVersionUID = 5826268549665509380L;

    public RetryLaterException(final String message) {
        this(message, null);
    }

    public RetryLaterException(final String message, final Throwable cause) {
        super(HttpStatus.CONFLICT, message, cause);
    }
}
