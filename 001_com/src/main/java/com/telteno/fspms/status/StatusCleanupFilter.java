package com.telteno.fspms.status;

/**
 * Chooses which stored status values of a host may be removed when an upload does not contain them.
 */
public interface StatusCleanupFilter {

    /**
     * @return whether a stored value of the OID that the applied status lacks is to be removed
     */
    boolean needsCleanup(String oid);
}
