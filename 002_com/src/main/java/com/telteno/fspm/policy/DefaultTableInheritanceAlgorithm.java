package com.telteno.fspm.policy;

import java.util.Collection;

/**
 * Default rows are always inherited and replaced only by rows with the same index values.
 */
public final class DefaultTableInheritanceAlgorithm extends TableInheritanceAlgorithm {

    /**
     * The class is stateless, so one shared instance serves all tables.
     */
    public static final DefaultTableInheritanceAlgorithm INSTANCE = new DefaultTableInheritanceAlgorithm();

    private DefaultTableInheritanceAlgorithm() {
    }

    @Override
    boolean isDefaultRowInherited(boolean rootDomain) {
        // Even the root domain keeps the default rows.
        return true;
    }

    @Override
    boolean isDefaultRowOverridden(PolicyTableRow defaultRow, Collection<PolicyTableRow> rows) {
        // Nothing is compared by content here. Replacement happens only through equal index
        // values.
        return false;
    }
}
