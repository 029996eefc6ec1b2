package com.telteno.fspm.policy;

import NortaZo.TelteNo.mib.MIBTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Merges the rows a domain gets from its ancestors and itself with the MIB default rows of a
 * table. Rows are keyed by their index values; a default row never replaces a row of the domain
 * path.
 */
public abstract class TableInheritanceAlgorithm {

    /**
     * @param tableRows         index values to non-index values of the rows set on the domain path,
     *                          or null when there are none
     * @param domainTableRows   the rows set on the domain itself, or null; the other rows count as
     *                          inherited
     */
    public PolicyTable createPolicyTable(MIBTable tableMibNode, int mibVersion, boolean rootDomain,
                                         Map<List<String>, List<String>> tableRows,
                                         Map<List<String>, List<String>> domainTableRows) {
        // Rows are kept sorted by their index values, and rows with equal index values count as
        // one row. Adding a row whose index values are already present does nothing, so the first
        // row added for those values stays.
        SortedSet<PolicyTableRow> rows = new TreeSet<>(new IndexValuesComparator(tableMibNode, mibVersion));
        if (tableRows != null) {
            for (Map.Entry<List<String>, List<String>> entry : tableRows.entrySet()) {
                // A row counts as the domain's own only when its index values are a key of
                // domainTableRows. With a null map, every row of the path is inherited.
                boolean inherited = domainTableRows == null || !domainTableRows.containsKey(entry.getKey());
                rows.add(PolicyUtils.createPolicyTableRow(inherited, entry.getKey(), entry.getValue(),
                        tableMibNode, mibVersion));
            }
        }
        String[][] defaultRows = tableMibNode.getDefaultRowValues(mibVersion);
        if (defaultRows != null) {
            // Snapshot of the path rows, taken before any default row is added, so that each
            // default row is checked only against path rows and never against another default row.
            List<PolicyTableRow> overriddenCandidates = new ArrayList<>(rows);
            for (String[] defaultRowValues : defaultRows) {
                PolicyTableRow defaultRow =
                        new PolicyTableRow(isDefaultRowInherited(rootDomain), toRowValues(defaultRowValues));
                if (!isDefaultRowOverridden(defaultRow, overriddenCandidates)) {
                    // The sorted set ignores a default row whose index values equal those of a
                    // path row, so a path row always wins.
                    rows.add(defaultRow);
                }
            }
        }
        return new PolicyTable(new ArrayList<>(rows));
    }

    /**
     * Inheritance flag given to every default row, depending only on whether the domain is the
     * root.
     */
    abstract boolean isDefaultRowInherited(boolean rootDomain);

    /**
     * Whether a row of the domain path replaces the default row although their index values
     * differ.
     */
    abstract boolean isDefaultRowOverridden(PolicyTableRow defaultRow, Collection<PolicyTableRow> rows);

    /**
     * The row gets its own array, so changing its values does not change the array returned by
     * getDefaultRowValues.
     */
    String[] toRowValues(String[] defaultRowValues) {
        return Arrays.copyOf(defaultRowValues, defaultRowValues.length);
    }
}
