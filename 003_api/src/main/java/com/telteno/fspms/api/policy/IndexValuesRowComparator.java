/*
 * Orders policy table rows by their index columns, taken in index order. Either constructor
 * records the index column numbers and marks which index positions hold integer types. compare
 * then walks those positions and returns at the first one that differs; integer columns compare as
 * numbers and all others as text.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.SnmpVarTypes;

import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.IntList;
import com.telteno.fspms.api.mib.ColumnMibNode;
import com.telteno.fspms.api.mib.TableMibNode;

import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

public final class IndexValuesRowComparator implements Comparator<PolicyTableRow> {

    private final IntList indexColumns;
    /**
     * Bit i refers to the i-th entry of indexColumns, not to column number i.
     */
    private final BitSet integerIndexColumns = new BitSet();

    public IndexValuesRowComparator(MIBTable tableMibNode, int mibVersion) {
        indexColumns = new IntList(tableMibNode.getIndexColumns(mibVersion));
        for (int i = 0; i < indexColumns.size(); i++) {
            MIBLeaf columnMibNode = tableMibNode.getColumnNode(indexColumns.getInt(i), mibVersion);
            if (SnmpVarTypes.isIntegerType(columnMibNode.getType())) {
                integerIndexColumns.set(i);
            }
        }
    }

    public IndexValuesRowComparator(TableMibNode node) {
        indexColumns = node.getIndexColumns();
        List<ColumnMibNode> columns = node.getColumnNodes();
        for (int i = 0; i < indexColumns.size(); i++) {
            // Here each index column number is used directly as a position in the node's column
            // list.
            ColumnMibNode columnMibNode = columns.get(indexColumns.getInt(i));
            if (columnMibNode.getPolicyFileType().isInteger()) {
                integerIndexColumns.set(i);
            }
        }
    }

    @Override
    public int compare(PolicyTableRow row1, PolicyTableRow row2) {
        // The same reference, including both null, counts as equal; otherwise a null row sorts
        // before any row.
        if (row1 == row2) {
            return 0;
        }
        if (row1 == null) {
            return -1;
        }
        if (row2 == null) {
            return 1;
        }
        for (int i = 0; i < indexColumns.size(); i++) {
            int indexColumn = indexColumns.getInt(i);
            String value1 = row1.getValues().get(indexColumn);
            String value2 = row2.getValues().get(indexColumn);

            // This is a reference check only, so equal but distinct strings still reach the value
            // comparison and get 0. A null value sorts first.
            if (value1 != value2) {
                if (value1 == null) {
                    return -1;
                }
                if (value2 == null) {
                    return 1;
                }
                int comparisonResult = compare(value1, value2, integerIndexColumns.get(i));
                if (comparisonResult != 0) {
                    return comparisonResult;
                }
            }
        }
        return 0;
    }

    private int compare(String value1, String value2, boolean integerColumn) {
        // As longs, "9" sorts before "10", though as text "10" comes first. If either value fails
        // to parse, both fall back to the text rules below.
        if (integerColumn) {
            try {
                return Long.compare(LongUtils.parseLong(value1), LongUtils.parseLong(value2));
            } catch (FNumberFormatException ex) {
            }
        }
        // Case breaks ties only: "ABC" and "abc" tie ignoring case, then compareTo puts "ABC"
        // first, so distinct strings never return 0.
        int comparisonResult = value1.compareToIgnoreCase(value2);
        return comparisonResult == 0 ? value1.compareTo(value2) : comparisonResult;
    }
}
