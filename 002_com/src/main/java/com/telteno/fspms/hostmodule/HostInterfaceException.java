package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.FException;

/**
 * Ends a host request with the given HTTP status; the message, if any, is sent as the body.
 */
public final class HostInterfaceException extends FException {
    private static final long serialVersionUID = 6049157338251869720L;

    private final int statusCode;

    public HostInterfaceException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public HostInterfaceException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * The message is that of the cause (none for causes without one).
     */
    public HostInterfaceException(int statusCode, Throwable cause) {
        // A null cause throws NullPointerException. A cause without a message leaves the message
        // null, so no body is sent.
        this(statusCode, cause.getMessage(), cause);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
