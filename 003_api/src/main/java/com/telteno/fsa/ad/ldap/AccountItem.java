package com.telteno.fsa.ad.ldap;

/**
 * An account known by its name and kind: a local user or an Active Directory user or group.
 */
public interface AccountItem {

    /**
     * For AD accounts this is "DOMAIN\\sAMAccountName", as built by AccountMapper.
     */
    String getUsername();

    AccountType getType();
}
