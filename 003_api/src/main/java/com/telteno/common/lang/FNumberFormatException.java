package com.telteno.common.lang;

/**
 * Thrown by {@link IntegerUtils} and {@link LongUtils} when a string is not a valid number.
 */
public class FNumberFormatException extends FException {

    private static final long serialVersionUID = 1L;

    public FNumberFormatException(String message) {
        super(message);
    }

    /**
     * Keeps the NumberFormatException or IndexOutOfBoundsException from parsing as the cause.
     */
    public FNumberFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
