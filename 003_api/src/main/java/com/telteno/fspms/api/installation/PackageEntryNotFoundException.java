package com.telteno.fspms.api.installation;

/**
 * Demon communicates using OIDs and given OID is supported by PMS but its corresponding
 * package entry is missing in the package list definition.
 */
public class PackageEntryNotFoundException extends RuntimeException {
    /**
     * No constructors are declared, so this exception only ever carries a null message.
     */
    private static final long serialVersionUID = 7352523850688835103L;

}
