/*
 * Signals an HTTP 202 Accepted outcome as an unchecked exception, carrying the given message and
 * no cause.
 */
package com.telteno.fspms.hostinterface.exceptions;

import org.springframework.http.HttpStatus;

public class AcceptedException extends HostInterfaceException {
    private static final long serialVersionUID = -5569215716062703508L;

    public AcceptedException(final String message) {
        super(HttpStatus.ACCEPTED, message, null);
    }
}
