package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.FException;

/**
 * The request cannot be served now (e.g. too many simultaneous downloads); HostInterfaceHandler
 * answers 409 so that the host retries.
 */
public final class RetryLaterException extends FException {
    private static final long serialVersionUID = -1843920470466339514L;

    /**
     * Carries no status code; HostInterfaceHandler answers 409 for this type whatever the message.
     */
    public RetryLaterException(String message) {
        super(message);
    }

    public RetryLaterException(String message, Throwable cause) {
        super(message, cause);
    }
}
