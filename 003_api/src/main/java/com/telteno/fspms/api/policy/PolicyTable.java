/*
 * Holds a table-shaped policy setting as immutable lists of columns, client rows and UI rows, plus
 * an optional note, built through the nested Builder, which also carries the inherited Policy
 * fields. The UI rows default to the very same list as the client rows unless they are set
 * separately. Iteration, the overridden-row view and the id lookup map all work over the client
 * rows only. Both derived views are computed on first call and kept in transient fields, so they
 * are rebuilt after deserialization.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.util.FCollections;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class PolicyTable extends Policy implements Iterable<PolicyTableRow> {
    private static final long serialVersionUID = -1886770508200043743L;
    private final List<PolicyTableColumn> columns;
    private final List<PolicyTableRow> clientRows;
    private final List<PolicyTableRow> uiRows;
    private final SettingNote tableNote;

    //caches
    private transient List<PolicyTableRow> overriddenRows = null;
    /**
     * Built lazily by getRowIdsToRowsMap; neither cache takes part in equals or hashCode.
     */
    private transient Map<String, PolicyTableRow> rowIdToRowMap = null;

    /**
     * Builds a table with no columns, and the given rows serve as both client and UI rows.
     */
    public PolicyTable(boolean changed, Collection<PolicyTableRow> rows) {
        this(Builder.policyTable()
                .changed(changed)
                .columns(Collections.emptyList())
                .clientRows(rows));
    }

    public PolicyTable(boolean changed, Collection<PolicyTableRow> rows, SettingNote tableNote) {
        this(Builder.policyTable()
                .changed(changed)
                .columns(Collections.emptyList())
                .clientRows(rows)
                .tableNote(tableNote)
        );
    }

    private PolicyTable(Builder builder) {
        super(builder);
        // Each column and row is checked for null before copying, so a null element fails with
        // NullPointerException here; a null collection also fails, on the forEach call itself.
        builder.columns.forEach(Objects::requireNonNull);
        builder.clientRows.forEach(Objects::requireNonNull);
        columns = FCollections.unmodifiableListCopy(Objects.requireNonNull(builder.columns));
        clientRows = FCollections.unmodifiableListCopy(Objects.requireNonNull(builder.clientRows));
        // Without explicit UI rows this field points at the same list object as clientRows;
        // samePolicyTableAs relies on that identity to tell whether UI rows were set.
        uiRows = builder.uiRows != null ? FCollections.unmodifiableListCopy(builder.uiRows) : clientRows;
        tableNote = builder.tableNote;
    }

    @Override
    public Iterator<PolicyTableRow> iterator() {
        return clientRows.iterator();
    }

    public List<PolicyTableColumn> getColumns() {
        return columns;
    }

    public List<PolicyTableRow> getClientRows() {
        return clientRows;
    }

    /***
     * Return all overridden rows. These are the client rows that are marked as not inherited.
     * @return List of all overridden rows. List is immutable.
     */
    public List<PolicyTableRow> getOverriddenRows() {
        // Example: client rows A (inherited) and B (not inherited) give [B]. Caching the result
        // works because clientRows never changes after construction.
        if (overriddenRows == null) {
            overriddenRows = Collections.unmodifiableList(clientRows.stream()
                    .filter(r -> !r.isInherited())
                    .collect(Collectors.toList()));
        }
        return overriddenRows;
    }

    public List<PolicyTableRow> getUiRows() {
        return uiRows;
    }

    public Map<String, PolicyTableRow> getRowIdsToRowsMap() {
        if (rowIdToRowMap == null) {
            // Keys are row ids. Collectors.toMap throws IllegalStateException if two client rows
            // share an id, and that failure repeats on every call because nothing gets cached.
            rowIdToRowMap = clientRows.stream().collect(Collectors.toMap(PolicyTableRow::getId, Function.identity()));
        }
        return rowIdToRowMap;
    }

    public Optional<SettingNote> getTableNote() {
        return Optional.ofNullable(tableNote);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyTable)) return false;
        if (!super.equals(o)) return false;
        PolicyTable that = (PolicyTable) o;
        return Objects.equals(columns, that.columns) &&
                Objects.equals(clientRows, that.clientRows) &&
                Objects.equals(uiRows, that.uiRows) &&
                Objects.equals(tableNote, that.tableNote);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), columns, clientRows, uiRows, tableNote);
    }

    public static class Builder extends Policy.Builder<Builder, PolicyTable> {
        private Collection<PolicyTableColumn> columns;
        private Collection<PolicyTableRow> clientRows;
        private Collection<PolicyTableRow> uiRows;
        private SettingNote tableNote;

        public static Builder policyTable() {
            return new Builder();
        }

        public static Builder samePolicyTableAs(PolicyTable policyTable) {
            // Copies every field, including the inherited name, oid and lock flags, so the builder
            // can be altered and built into a modified table.
            var builder = policyTable()
                    .name(policyTable.getName()).oid(policyTable.getOid())
                    .changed(policyTable.isChanged()).lockedOnClient(policyTable.isLockedOnClient())
                    .lockedOnClientInherited(policyTable.isLockedOnClientInherited())
                    .lockedOnClientChanged(policyTable.isLockedOnClientChanged())
                    .columns(policyTable.columns).clientRows(policyTable.clientRows)
                    .tableNote(policyTable.tableNote);

            // Reference comparison, not equals: only a UI-row list that was set separately is
            // copied over, so the new table shares one list for both when the source did.
            if (policyTable.uiRows != policyTable.clientRows) {
                //because uiRows by default equals with clientRows
                builder.uiRows(policyTable.uiRows);
            }
            return builder;
        }

        private Builder() {
            super();
        }

        public Builder columns(Collection<PolicyTableColumn> columns) {
            this.columns = columns;
            return this;
        }

        public Builder clientRows(Collection<PolicyTableRow> rows) {
            this.clientRows = rows;
            return this;
        }

        public Builder uiRows(Collection<PolicyTableRow> rows) {
            this.uiRows = rows;
            return this;
        }

        public Builder tableNote(SettingNote tableNote) {
            this.tableNote = tableNote;
            return this;
        }

        @Override
        public PolicyTable build() {
            return new PolicyTable(this);
        }
    }
}
