package com.telteno.fsa.ad.ldap;

/**
 * A failed LDAP operation. The message is either a message key such as "error.authentication" or
 * an already localized text.
 */
public class LdapException extends Exception {

    private static final long serialVersionUID = -6217736262330873427L;

    /**
     * Takes either a message key or a localized text; the two are not told apart here.
     */
    public LdapException(String message) {
        super(message);
    }
}
