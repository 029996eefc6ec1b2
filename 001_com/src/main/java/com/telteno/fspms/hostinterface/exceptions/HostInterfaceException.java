/*
 * Base of unchecked exceptions that carry an HTTP status for callers to read; its constructor
 * turns off suppression and stack-trace capture.
 */
package com.telteno.fspms.hostinterface.exceptions;

import org.springframework.http.HttpStatus;

public abstract class HostInterfaceException extends RuntimeException {
    private final HttpStatus httpStatus;

    HostInterfaceException(final HttpStatus httpStatus, final String message, final Throwable cause) {
        super(message, cause, false, false);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
