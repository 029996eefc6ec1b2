package com.telteno.fspm.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One row of a policy table: a value per field, and whether the row comes from an ancestor domain
 * or the MIB defaults rather than the domain itself.
 */
public final class PolicyTableRow implements Serializable {
    /**
     * Fixed so rows serialized earlier stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -3199545113346580870L;

    private final List<String> values;
    private final boolean inherited;

    public PolicyTableRow(String[] values) {
        // Rows made through this public constructor are never marked inherited.
        this(false, values);
    }

    PolicyTableRow(boolean inherited, String[] values) {
        // Copied, so later changes to the given array do not affect the row. Null values are
        // allowed.
        this.values = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
        this.inherited = inherited;
    }

    public List<String> getValues() {
        return values;
    }

    public boolean isInherited() {
        return inherited;
    }

    /**
     * The values of the index columns, in the order given.
     */
    public List<String> getIndexValues(int[] indexColumns) {
        List<String> indexValues = new ArrayList<>(indexColumns.length);
        for (int indexColumn : indexColumns) {
            // Index values follow the order of indexColumns, not field order. An index column past
            // the last field throws IndexOutOfBoundsException.
            indexValues.add(values.get(indexColumn));
        }
        return indexValues;
    }

    /**
     * The values of all other fields, in field order.
     */
    public List<String> getNonIndexValues(int[] indexColumns) {
        List<String> nonIndexValues = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            // For example, 4 fields with index columns {0, 2} give the values of fields 1 and 3.
            if (!contains(indexColumns, i)) {
                nonIndexValues.add(values.get(i));
            }
        }
        return nonIndexValues;
    }

    /**
     * Linear scan; duplicate columns in the array make no difference.
     */
    static boolean contains(int[] columns, int column) {
        for (int c : columns) {
            if (c == column) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
