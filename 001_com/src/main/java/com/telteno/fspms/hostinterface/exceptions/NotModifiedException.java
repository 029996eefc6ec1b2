/*
 * Shared singleton exception carrying HTTP 304 Not Modified with no message or cause; callers
 * obtain it through notModifiedException instead of constructing it.
 */
package com.telteno.fspms.hostinterface.exceptions;

import org.springframework.http.HttpStatus;

public final class NotModifiedException extends HostInterfaceException {
    private static final long serialVersionUID = 2412756994599343532L;
    private static final NotModifiedException INSTANCE = new NotModifiedException();

    public static NotModifiedException notModifiedException() {
        return INSTANCE;
    }

    private NotModifiedException() {
        super(HttpStatus.NOT_MODIFIED, null, null);
    }
}
