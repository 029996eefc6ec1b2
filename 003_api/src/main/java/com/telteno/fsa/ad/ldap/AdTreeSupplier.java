package com.telteno.fsa.ad.ldap;

/**
 * Reads an Active Directory subtree as a tree of {@link LdapItem}s.
 */
public interface AdTreeSupplier {

    /**
     * Returns the entry named by the URL's DN with its descendant containers and, unless
     * containersOnly is set, computers.
     *
     * @param containerUrl LDAP URL of the root container, e.g.
     * "ldap://dc.example.com/OU=Computers,DC=example,DC=com"
     */
    LdapItem getTree(String containerUrl, Credentials credentials, boolean containersOnly) throws LdapException;
}
