/*
 * Lists the kinds of quarantine object, each pairing a lowercase string id, returned through
 * Entity, with an integer number.
 */
package com.telteno.fspms.api.quarantine;

import com.telteno.common.lang.Entity;

/**
 Types that identify quarantine objects
 */
public enum QuarantineObjectType implements Entity<String> {

    /**
     * The numbers 1, 3 and 4 match QuarantinedObject's FILE, SPYWARE and SYSTEM_INFECTION
     * constants.
     */
    UNKNOWN("unknown", -1),
    FILE("file", 1),
    MIME("mime", 2),
    SPYWARE("spyware", 3),
    SYSTEM_VIRUS("system_virus", 4);

    private final String id;
    private final int number;

    QuarantineObjectType(String id, int number) {
        this.id = id;
        this.number = number;
    }

    @Override
    public String getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }
}
