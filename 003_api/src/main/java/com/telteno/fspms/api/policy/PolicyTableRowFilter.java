package com.telteno.fspms.api.policy;

/**
 * Decides which policy table rows belong to a target set.
 */
public interface PolicyTableRowFilter {

    /**
     * Check if the provided row is included in the target set of rows.
     *
     * @param row PolicyTableRow to check inclusion for.
     * @return boolean indicating the result of inclusion check. True means the row is part of the target set.
     */
    boolean include(PolicyTableRow row);

}
