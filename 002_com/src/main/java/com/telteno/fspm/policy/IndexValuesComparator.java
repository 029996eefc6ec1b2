/*
 * Orders PolicyTableRow objects by their index column values, column after column, as the MIB
 * table defines them at one MIB version. The constructor records per index column whether the MIB
 * gives it an integer type, and compare uses that to pick numeric or text order. Rows that agree
 * on every index column compare as equal whatever their other fields hold.
 */
package com.telteno.fspm.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.SnmpVarTypes;

import java.util.Comparator;
import java.util.List;

/**
 * Orders rows by their index values, integer columns numerically and others as text (ignoring
 * case first); rows with equal index values compare as equal.
 */
public final class IndexValuesComparator implements Comparator<PolicyTableRow> {

    /**
     * Positions in the row values, in comparison order; integerColumns[i] belongs to
     * indexColumns[i].
     */
    private final int[] indexColumns;
    private final boolean[] integerColumns;

    public IndexValuesComparator(MIBTable tableMibNode, int mibVersion) {
        indexColumns = tableMibNode.getIndexColumns(mibVersion);
        integerColumns = new boolean[indexColumns.length];
        for (int i = 0; i < indexColumns.length; i++) {
            MIBLeaf column = tableMibNode.getColumnNode(indexColumns[i], mibVersion);
            // A column the MIB does not know at this version is compared as text.
            integerColumns[i] = column != null && SnmpVarTypes.isIntegerType(column.getType());
        }
    }

    @Override
    public int compare(PolicyTableRow row1, PolicyTableRow row2) {
        List<String> values1 = row1.getValues();
        List<String> values2 = row2.getValues();
        for (int i = 0; i < indexColumns.length; i++) {
            int result = compare(values1.get(indexColumns[i]), values2.get(indexColumns[i]), integerColumns[i]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int compare(String value1, String value2, boolean integerColumn) {
        if (value1 == null || value2 == null) {
            // Null sorts before any value; two nulls are equal.
            return value1 == null ? (value2 == null ? 0 : -1) : 1;
        }
        if (integerColumn) {
            try {
                // E.g. "9" and "10" compare as 9 < 10, where text order would put "10" first;
                // values are trimmed before parsing.
                return Long.compare(Long.parseLong(value1.trim()), Long.parseLong(value2.trim()));
            } catch (NumberFormatException e) {
                // not numbers after all, compared as text
            }
        }
        // Reached when either value is not a long.
        int result = value1.compareToIgnoreCase(value2);
        // Values differing only in case, like "a" and "A", are then ordered case-sensitively, so
        // only identical strings compare as equal.
        return result != 0 ? result : value1.compareTo(value2);
    }
}
