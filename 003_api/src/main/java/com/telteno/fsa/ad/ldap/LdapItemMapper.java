/*
 * Turns the attributes of one search result into an LdapItem and supplies static attribute readers
 * that AccountMapper and Computer reuse. apply requires distinguishedName and objectGUID and
 * copies whichever of the four computer attributes are present into the item's map. It uses the
 * DN's leftmost RDN value when name is missing and picks the item kind from objectClass. The
 * readers take the first value of an attribute, decode byte arrays to strings, and wrap
 * NamingException in UncheckedNamingException so they can run inside a Function.
 */
package com.telteno.fsa.ad.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

/**
 * Maps Active Directory entries to {@link LdapItem}s. Entries without a distinguishedName or an
 * objectGUID are skipped.
 */
public class LdapItemMapper implements AttributeMapper<LdapItem> {

    private static final long serialVersionUID = -3505656001931451524L;

    /**
     * These names are package-visible so the other mappers request and read exactly the same
     * attribute names.
     */
    static final String DISTINGUISHED_NAME = "distinguishedName";
    static final String NAME = "name";
    static final String OBJECT_GUID = "objectGUID";
    static final String OBJECT_CLASS = "objectClass";
    static final String DNS_HOST_NAME = "dNSHostName";
    static final String OPERATING_SYSTEM = "operatingSystem";
    static final String OPERATING_SYSTEM_VERSION = "operatingSystemVersion";
    static final String USER_ACCOUNT_CONTROL = "userAccountControl";

    /** The ACCOUNTDISABLE flag of userAccountControl. */
    private static final int ACCOUNT_DISABLED = 0x2;

    /**
     * objectClass is requested only for getObjectType and is not kept; name is requested so the
     * RDN fallback is needed only when it is missing.
     */
    private static final List<String> ATTRIBUTES = Arrays.asList(DISTINGUISHED_NAME, NAME, OBJECT_GUID, OBJECT_CLASS,
            DNS_HOST_NAME, OPERATING_SYSTEM, OPERATING_SYSTEM_VERSION, USER_ACCOUNT_CONTROL);

    /** Single-valued string attributes kept in the item. */
    private static final List<String> KEPT_ATTRIBUTES = Arrays.asList(DNS_HOST_NAME, OPERATING_SYSTEM,
            OPERATING_SYSTEM_VERSION, USER_ACCOUNT_CONTROL);

    @Override
    public List<String> getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public LdapItem apply(Attributes attributes) {
        String dn = getString(attributes, DISTINGUISHED_NAME);
        String guid = getGuid(attributes);
        if (dn == null || guid == null) {
            return null;
        }
        // Only attributes that are present go into the map, so LdapItem.getAttribute returns null
        // for the others.
        Map<String, String> kept = new HashMap<>();
        for (String attributeName : KEPT_ATTRIBUTES) {
            String value = getString(attributes, attributeName);
            if (value != null) {
                kept.put(attributeName, value);
            }
        }
        String name = getString(attributes, NAME);
        return new LdapItem(dn, name != null ? name : getRdnValue(dn), guid,
                getObjectType(attributes), kept);
    }

    private static LdapItem.ObjectType getObjectType(Attributes attributes) {
        // Computer is tested before domainDNS, so an entry carrying both classes becomes COMPUTER;
        // any other entry, including users or groups, falls through to CONTAINER.
        if (hasValue(attributes, OBJECT_CLASS, "computer")) {
            return LdapItem.ObjectType.COMPUTER;
        } else if (hasValue(attributes, OBJECT_CLASS, "domainDNS")) {
            return LdapItem.ObjectType.DOMAIN_CONTROLLER;
        }
        return LdapItem.ObjectType.CONTAINER;
    }

    private static String getRdnValue(String dn) {
        try {
            LdapName name = new LdapName(dn);
            // LdapName indexes RDNs from the right, so size - 1 is the leftmost RDN:
            // "OU=Sales,DC=example,DC=com" gives "Sales". An empty or unparsable DN is returned
            // unchanged.
            return name.isEmpty() ? dn : String.valueOf(name.getRdn(name.size() - 1).getValue());
        } catch (InvalidNameException e) {
            return dn;
        }
    }

    static boolean isDisabled(String userAccountControl) {
        try {
            // Example: "514" is 0x202, so the 0x2 bit is set and the result is true; "512" is
            // 0x200, so the result is false. Surrounding spaces are trimmed before parsing.
            return userAccountControl != null && (Integer.parseInt(userAccountControl.trim()) & ACCOUNT_DISABLED) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the first value of the attribute, or null when the entry does not have it.
     */
    static Object getValue(Attributes attributes, String attributeName) {
        Attribute attribute = attributes.get(attributeName);
        try {
            // Only the first value is read, so multi-valued attributes such as objectClass must be
            // checked with hasValue.
            return attribute != null ? attribute.get() : null;
        } catch (NamingException e) {
            throw new UncheckedNamingException(e);
        }
    }

    static String getString(Attributes attributes, String attributeName) {
        Object value = getValue(attributes, attributeName);
        // Binary values are decoded as UTF-8; a missing attribute gives null.
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    /**
     * Reads objectGUID, which the directory service returns as 16 bytes.
     */
    static String getGuid(Attributes attributes) {
        Object guid = getValue(attributes, OBJECT_GUID);
        // Binary GUIDs go through ObjectGuid.toString; a GUID the service already returned as text
        // is passed on unchanged.
        return guid instanceof byte[] ? ObjectGuid.toString((byte[]) guid) : (String) guid;
    }

    /**
     * Tells whether a multi-valued attribute holds the value, ignoring case.
     */
    static boolean hasValue(Attributes attributes, String attributeName, String value) {
        Attribute attribute = attributes.get(attributeName);
        if (attribute == null) {
            return false;
        }
        try {
            NamingEnumeration<?> values = attribute.getAll();
            while (values.hasMore()) {
                // Each value is compared through its String.valueOf form, and the loop stops at
                // the first match.
                if (value.equalsIgnoreCase(String.valueOf(values.next()))) {
                    return true;
                }
            }
            return false;
        } catch (NamingException e) {
            throw new UncheckedNamingException(e);
        }
    }
}
