package com.telteno.fsa.ad.ldap;

import com.telteno.common.lang.Entity;

/**
 * Kind of a user account. The id is the value stored in the account_type column.
 */
public enum AccountType implements Entity<String> {
    /**
     * The ids are stored in the account_type column, so changing one leaves stored rows unmatched.
     */
    BUILT_IN_USER("BUILT_IN_USER"),
    AD_USER("AD_USER"),
    AD_GROUP("AD_GROUP");

    private final String id;

    AccountType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
