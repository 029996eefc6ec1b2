package com.telteno.fspms.https;

import com.telteno.common.lang.Entity;

/**
 * Enum representing the various credentials in the FSPMS keystore. The
 * traditional alias and key as well as a textual identifier is returned as a
 * means to fill different use cases.
 */
public enum FspmsCredentialType implements Entity<String> {

    /**
     * Each constant pairs a short identifier with its keystore alias, and both must stay unique
     * across constants.
     */
    TLS("TLS", "fspms"),
    CA("CA", "fspm-ca"),
    OLD_CA("D_CA", "fspm-old-ca"),
    RA_ENCRYPTION("RA_E", "fspm-ra-encryption"),
    RA_SIGNING("RA_S", "fspm-ra-signing");

    private final String id;
    private final String alias;

    FspmsCredentialType(String id, String alias){
        this.id = id;
        this.alias = alias;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Every credential type returns the same key password. A new array is built on each call, so
     * callers may clear it.
     */
    public char[] getKeyPassword() {
        return "<KEY_PASSWORD>".toCharArray();
    }

}
