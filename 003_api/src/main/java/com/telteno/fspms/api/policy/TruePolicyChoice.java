/*
 * Lists setting OIDs for which isTrueChoice returns true, found by a linear scan over the
 * constants.
 */
package com.telteno.fspms.api.policy;

enum TruePolicyChoice {
    REAL_TIME_SCANNING_FILES_TO_SCAN("1.3.6.1.4.1.2213.12.1.111.2.100.11"),
    MANUAL_SCANNING_FILES_TO_SCAN("1.3.6.1.4.1.2213.12.1.112.2.100.11"),
    RESTART_AFTER_SU_INSTALLED("1.3.6.1.4.1.2213.59.1.20.8");

    private final String oid;

    TruePolicyChoice(final String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * A null or unlisted OID returns false, because each constant's non-null OID never equals it.
     */
    public static boolean isTrueChoice(final String oid) {
        for (final TruePolicyChoice trueChoice : TruePolicyChoice.values()) {
            if (trueChoice.oid.equals(oid))
                return true;
        }

        return false;
    }
}
