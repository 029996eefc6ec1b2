package com.telteno.common.util;

/**
 * Text to be decoded is not valid Base64.
 */
public class Base64FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64FormatException(String message) {
        super(message);
    }

    /**
     * Keeps the decoder's IllegalArgumentException as the cause.
     */
    public Base64FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
