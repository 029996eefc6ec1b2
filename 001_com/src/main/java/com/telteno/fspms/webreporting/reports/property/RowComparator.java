/*
 * Orders row sort keys either as numbers or as case-insensitive text. The stored row index breaks
 * ties, so rows with equal values keep their original order.
 */
package com.telteno.fspms.webreporting.reports.property;

import java.util.Comparator;

class RowComparator implements Comparator<RowComparator.RowKey> {

    private boolean numericField;

    RowComparator(boolean numericField) {
        this.numericField = numericField;
    }

    public int compare(RowKey key1, RowKey key2) {
        if (key1 == key2) {
            return 0;
        } else if (key1 == null) {
            return -1;
        } else if (key2 == null) {
            return 1;
        }
        long delta;
        // Numeric mode parses both values, so "10" sorts after "9", while text mode puts "10"
        // first. A value that cannot be parsed, or is empty, counts as 0.
        if (numericField) {
            delta = Long.compare(convertStringToLong(key1.value),
                convertStringToLong(key2.value));
        } else {
            delta = key1.value.compareToIgnoreCase(key2.value);
        }
        if (delta == 0) {
            return key1.rowIndex - key2.rowIndex;
        }
        // delta already fits in an int, so narrowing it keeps its sign.
        return (int) delta;
    }

    private long convertStringToLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class RowKey {

        private final String value;
        private final int rowIndex;

        public RowKey(int rowIndex, String value) {
            this.rowIndex = rowIndex;
            // A null value becomes the empty string, so compare never sees null text.
            this.value = (value == null ? "" : value);
        }

        public int getRowIndex() {
            return rowIndex;
        }
    }
}
