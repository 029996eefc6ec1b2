/*
 * Binds a MIB table to one MIB version, so table lookups such as index columns, column count,
 * columns and row defaults need no version argument. Each method forwards to the table with the
 * stored version.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBTable;

public final class TableNodeAtVersion extends NodeAtVersion<MIBTable> {
    public TableNodeAtVersion(final MIBTable node, final int mibVersion) {
        super(node, mibVersion);
    }

    public int[] getIndexColumns() {
        return node.getIndexColumns(mibVersion);
    }

    public int getColumnCount() {
        return node.getColumnCount(mibVersion);
    }

    public MIBLeaf getColumnNode(int i) {
        return node.getColumnNode(i, mibVersion);
    }

    public String[] getRowDefaults() {
        return node.getRowDefaults(mibVersion);
    }

    public String[][] getDefaultRowValues() {
        return node.getDefaultRowValues(mibVersion);
    }

    /**
     * Uses the same OID check as PolicyUtils, so both agree on which tables count.
     */
    public boolean isFwRules() {
        return PolicyUtils.isFwRulesTable(getOid());
    }

    /**
     * Finds the position of a column id within the table's entry at this version.
     */
    public int indexOf(final int columnId) {
        return node.getEntry(mibVersion).indexOf(columnId, mibVersion);
    }
}
