/*
 * Shared singleton exception mapped to HTTP 410 Gone with a fixed message; since the base disables
 * stack traces, the one instance can be thrown repeatedly without carrying a stale trace.
 */
package com.telteno.fspms.hostinterface.exceptions;

import org.springframework.http.HttpStatus;

public final class NotAvailableResourceException extends HostInterfaceException {
    private static final long serialVersionUID = 4676175357167525055L;
    private static final NotAvailableResourceException INSTANCE = new NotAvailableResourceException();

    public static NotAvailableResourceException notAvailableResourceException() {
        return INSTANCE;
    }

    private NotAvailableResourceException() {
        super(HttpStatus.GONE, "Requested URI is no longer available", null);
    }
}
