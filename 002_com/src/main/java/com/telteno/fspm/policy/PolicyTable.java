package com.telteno.fspm.policy;

import java.util.Collections;
import java.util.List;

/**
 * The effective rows of a policy table, ordered by their index values.
 */
public final class PolicyTable {

    private final List<PolicyTableRow> rows;

    PolicyTable(List<PolicyTableRow> rows) {
        // Wraps the caller's list without copying it. Later changes to that list show through.
        this.rows = Collections.unmodifiableList(rows);
    }

    public List<PolicyTableRow> getRows() {
        return rows;
    }
}
