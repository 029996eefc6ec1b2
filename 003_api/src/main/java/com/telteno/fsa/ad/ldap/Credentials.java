package com.telteno.fsa.ad.ldap;

import java.io.Serializable;

/**
 * User name and password used to bind to an LDAP server. The user name is in the
 * "DOMAIN\\user" form.
 */
public interface Credentials extends Serializable {

    String getUsername();

    /**
     * A char array rather than a String, so it can be overwritten once used.
     */
    char[] getPassword();
}
