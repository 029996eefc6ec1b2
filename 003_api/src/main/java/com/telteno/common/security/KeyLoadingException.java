/*
 * Checked exception for a public key that cannot be read or decoded; SecurityUtils.loadPublicKey
 * wraps the underlying I/O or key-spec failure as its cause.
 */
package com.telteno.common.security;

/**
 * A key could not be read or decoded.
 */
public class KeyLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyLoadingException(final String message) {
        super(message);
    }

    public KeyLoadingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public KeyLoadingException(final Throwable cause) {
        super(cause);
    }
}
