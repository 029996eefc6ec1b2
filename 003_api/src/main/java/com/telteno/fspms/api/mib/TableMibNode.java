package com.telteno.fspms.api.mib;

import com.telteno.common.util.IntList;
import com.telteno.fspms.api.policy.PolicyTable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A table with its columns, the positions of its index columns, the policy it has when no domain
 * sets it and the default field values of new rows.
 */
public class TableMibNode extends MibNode {

    private final IntList indexColumns;
    private final List<ColumnMibNode> columnNodes;
    private final PolicyTable defaultPolicy;
    private final List<String> rowDefaults;

    /**
     * Package-private, so tables can only be built inside this package.
     */
    TableMibNode(String oid, String name, IntList indexColumns, List<ColumnMibNode> columnNodes,
                 PolicyTable defaultPolicy, List<String> rowDefaults) {
        super(oid, name);
        this.indexColumns = indexColumns;
        // Collections.unmodifiableList throws on null and wraps the list without copying it, so
        // both lists are never null.
        this.columnNodes = Collections.unmodifiableList(columnNodes);
        this.defaultPolicy = defaultPolicy;
        this.rowDefaults = Collections.unmodifiableList(rowDefaults);
    }

    /**
     * These are positions in getColumnNodes(), so each must be below getColumnCount().
     */
    public IntList getIndexColumns() {
        return indexColumns;
    }

    public List<ColumnMibNode> getColumnNodes() {
        return columnNodes;
    }

    public int getColumnCount() {
        return columnNodes.size();
    }

    /**
     * The default policy; only firewall rules tables have a different one for the root domain.
     */
    public PolicyTable getDefaultPolicy(boolean rootDomain) {
        return defaultPolicy;
    }

    public List<String> getRowDefaults() {
        return rowDefaults;
    }

    /**
     * Whether some column takes its choices from the rows of a table.
     */
    public boolean columnsHaveDynamicChoiceSources() {
        // False for a table with no columns; every column must have a non-null choice source.
        return columnNodes.stream().anyMatch(column -> column.getChoiceSource().isDynamic());
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        TableMibNode that = (TableMibNode) o;
        // The two lists are compared directly because the constructor guarantees they are
        // non-null, and list equality depends on column order.
        return Objects.equals(indexColumns, that.indexColumns)
                && columnNodes.equals(that.columnNodes)
                && Objects.equals(defaultPolicy, that.defaultPolicy)
                && rowDefaults.equals(that.rowDefaults);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), indexColumns, columnNodes, defaultPolicy, rowDefaults);
    }
}
