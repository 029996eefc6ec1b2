package com.telteno.fspm.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;

import java.util.List;

/**
 * Checks of policy values against the MIB and creation of table rows from index and non-index
 * values.
 */
public final class PolicyUtils {

    private PolicyUtils() {
    }

    public static boolean isFwRulesTable(String tableOid) {
        return com.telteno.fspms.api.policy.PolicyUtils.isFwRulesTable(tableOid);
    }

    /**
     * Same checks, in the same order, as the current policy validation; the final flag plays the
     * role of "locked on client".
     */
    public static ValueCheckResult checkValueAndRestrictions(MIBLeaf leafMibNode, String value,
                                                             PolicyRestriction restriction, boolean isFinal) {
        // Mapped by constant name, so ValueCheckResult needs every constant of the validation
        // result. Otherwise valueOf throws IllegalArgumentException.
        return ValueCheckResult.valueOf(com.telteno.fspms.api.policy.PolicyUtils
                .validateValueAndRestrictions(leafMibNode, value, restriction, isFinal).name());
    }

    /**
     * Places the index values at the index column positions and the non-index values in the other
     * fields in order; fields left over get the column default (or "" past the last column).
     */
    public static PolicyTableRow createPolicyTableRow(boolean inherited, List<String> indexValues,
                                                      List<String> nonIndexValues, MIBTable tableMibNode,
                                                      int mibVersion) {
        int[] indexColumns = tableMibNode.getIndexColumns(mibVersion);
        // A row never has fewer fields than the table has columns. Extra supplied values widen it.
        int fieldCount = Math.max(tableMibNode.getColumnCount(mibVersion), indexValues.size() + nonIndexValues.size());
        String[] values = new String[fieldCount];
        for (int i = 0, j = 0, k = 0; i < fieldCount; i++) {
            // An index position takes an index value only while any remain; otherwise it takes the
            // next non-index value. For example, 3 columns with index {0}, index values ["a"] and
            // non-index values ["b"] give "a", "b" and the default of column 2.
            if (PolicyTableRow.contains(indexColumns, i) && j < indexValues.size()) {
                values[i] = indexValues.get(j++);
            } else if (k < nonIndexValues.size()) {
                values[i] = nonIndexValues.get(k++);
            } else {
                MIBLeaf column = tableMibNode.getColumnNode(i, mibVersion);
                // Positions without a column node, such as those past the last column, get "".
                values[i] = column != null ? column.getDefaultValue() : "";
            }
        }
        return new PolicyTableRow(inherited, values);
    }
}
