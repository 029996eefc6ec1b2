/*
 * Orders sort keys by column value, as numbers or as case-insensitive text, and breaks ties by
 * original row index so the order is deterministic.
 */
package com.telteno.fspmwr.reports.property;

import java.util.Comparator;

class RowComparator implements Comparator<RowComparator.RowKey> {

    public static class RowKey {
        private final String value;
        private final int rowIndex;

        public RowKey(int rowIndex, String value) {
            this.rowIndex = rowIndex;
            // Null values are stored as "", so they sort as empty text, or as 0 in numeric
            // columns.
            this.value = value == null ? "" : value;
        }

        public int getRowIndex() {
            return rowIndex;
        }
    }

    private boolean numericField;

    RowComparator(boolean numericField) {
        this.numericField = numericField;
    }

    public int compare(RowKey row1, RowKey row2) {
        // minor performance optimization ...
        if (row1 == row2) {
            return 0;

        } else if (row1 == null) {
            // nulls first
            return -1;

        } else if (row2 == null) {
            // nulls first
            return 1;
        }

        long delta;
        // Long.compare gives only -1, 0 or 1, so the later cast to int is exact.
        if (numericField) {
            // work with numbers
            delta = Long.compare(convertStringToLong(row1.value), convertStringToLong(row2.value));
        } else {
            delta = row1.value.compareToIgnoreCase(row2.value);
        }

        // value is equal? -> sort with order of original rows
        if (delta == 0) {
            // On equal values, row 3 comes before row 7, which keeps query order.
            return row1.rowIndex - row2.rowIndex;
        } else {
            return (int) delta;
        }

    }

    private long convertStringToLong(String value) {
        try {
            return Long.parseLong(value);

        } catch (NumberFormatException ex) {
            // Empty or non-numeric text counts as 0.
            return 0;
        }
    }
}
