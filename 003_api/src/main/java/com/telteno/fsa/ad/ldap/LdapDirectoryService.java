package com.telteno.fsa.ad.ldap;

import java.io.Serializable;
import java.util.List;

/**
 * Searches an LDAP directory (Active Directory). The search runs over the whole subtree below the
 * DN of the URL, or below the domain's default naming context when the URL has no DN.
 * LdapException messages are message keys: "error.authentication", "error.unknownHost",
 * "error.sslHandshake" or "error.unknown".
 */
public interface LdapDirectoryService {

    /**
     * Returns the entries matching the filter as {@link LdapItem}s, without children.
     *
     * @param ldapUrl e.g. "ldap://dc.example.com/OU=Computers,DC=example,DC=com"
     * @param searchQuery LDAP filter, e.g. "(objectCategory=computer)"
     */
    List<LdapItem> query(String ldapUrl, Credentials credentials, String searchQuery) throws LdapException;

    /**
     * Returns the entries matching the filter as mapped by itemMapper.
     */
    <T extends Serializable> List<T> query(String ldapUrl, Credentials credentials, String searchQuery,
                                           AttributeMapper<T> itemMapper) throws LdapException;
}
