package com.telteno.fspms.hostinterface.exceptions;

import org.springframework.http.HttpStatus;

/**
 * The request is malformed; answered with HTTP 400 and the message as the body.
 */
public class BadRequestException extends HostInterfaceException {
    private static final long serialVersionUID = -3188316409567931237L;

    public BadRequestException(final String message) {
        // No cause.
        this(message, null);
    }

    public BadRequestException(final String message, final Throwable cause) {
        super(HttpStatus.BAD_REQUEST, message, cause);
    }

    /**
     * For an uploaded file that cannot be parsed, e.g. {@code new BadRequestException(e, "alert")}.
     */
    public BadRequestException(final Throwable cause, final String what) {
        // For example "Invalid alert: " followed by the cause's message; a null message prints as
        // "null".
        this("Invalid " + what + ": " + cause.getMessage(), cause);
    }
}
