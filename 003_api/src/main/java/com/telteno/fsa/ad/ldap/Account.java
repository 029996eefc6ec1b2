/*
 * Holds one directory account as built by AccountMapper. It carries the name, DN, GUID string and
 * kind, plus the raw SID and primaryGroupID that AccountMapper.getPrimaryGroupSidString combines
 * into the SID of the account's primary group. All fields are set once in the package-private
 * constructor.
 */
package com.telteno.fsa.ad.ldap;

import java.io.Serializable;

/**
 * An Active Directory user or group found by {@link AccountMapper}. The user name is in the
 * "DOMAIN\\sAMAccountName" form.
 */
public class Account implements AccountItem, Serializable {

    private static final long serialVersionUID = -4518235081326954622L;

    private final String username;
    private final String dn;
    private final String objectGuid;
    private final AccountType type;
    /**
     * Binary SID as the directory returned it, or null when the entry had no objectSid or it was
     * not a byte array; the getter hands out this same array.
     */
    private final byte[] objectSid;
    /**
     * primaryGroupID as text, possibly null; getPrimaryGroupSidString trims it and appends it as
     * the last SID part.
     */
    private final String primaryGroupId;

    Account(String username, String dn, String objectGuid, AccountType type, byte[] objectSid, String primaryGroupId) {
        this.username = username;
        this.dn = dn;
        this.objectGuid = objectGuid;
        this.type = type;
        this.objectSid = objectSid;
        this.primaryGroupId = primaryGroupId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public AccountType getType() {
        return type;
    }

    public String getDn() {
        return dn;
    }

    /**
     * The GUID in string form, see {@link ObjectGuid}.
     */
    public String getObjectGuid() {
        return objectGuid;
    }

    byte[] getObjectSid() {
        return objectSid;
    }

    String getPrimaryGroupId() {
        return primaryGroupId;
    }

    @Override
    public String toString() {
        return username + " (" + dn + ")";
    }
}
