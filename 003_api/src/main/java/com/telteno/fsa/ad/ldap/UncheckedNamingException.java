package com.telteno.fsa.ad.ldap;

import javax.naming.NamingException;

/**
 * Carries a NamingException out of code that cannot throw checked exceptions, such as an
 * {@link AttributeMapper}.
 */
public class UncheckedNamingException extends RuntimeException {

    private static final long serialVersionUID = 2305829113564473361L;

    public UncheckedNamingException(NamingException cause) {
        super(cause);
    }

    /**
     * The constructor only accepts a NamingException, so this cast always holds and callers need
     * no cast of their own.
     */
    @Override
    public synchronized NamingException getCause() {
        return (NamingException) super.getCause();
    }
}
