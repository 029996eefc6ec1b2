package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.FException;

/**
 * The host request is malformed; HostInterfaceHandler answers 400 with the message as the body.
 */
public final class BadRequestException extends FException {
    private static final long serialVersionUID = 4937361244958616032L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * For an uploaded file that cannot be parsed, e.g. {@code new BadRequestException(e, "alert")}.
     */
    public BadRequestException(Throwable cause, String what) {
        // The cause must not be null. A cause without a message gives, for example, "Invalid
        // alert: null".
        super("Invalid " + what + ": " + cause.getMessage(), cause);
    }
}
