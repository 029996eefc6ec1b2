/*
 * Picks a per-table strategy from the table OID and declares how client rows, UI rows and policy
 * tables are built for that table. Each operation comes in two forms, one taking a
 * TableNodeAtVersion with a table mapper and shared maps, the other taking a TableMibNode. The two
 * special OIDs match PolicyUtils.isFwRulesTable, and every other table gets the default singleton.
 * Rows are kept in sets sorted by index values.
 */
package com.telteno.fspms.api.policy;

import com.telteno.fspms.api.mib.TableMibNode;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

abstract class TableInheritance {
    static TableInheritance getTableInheritance(final TableNodeAtVersion tableNodeAtVersion) {
        final String tableOid = tableNodeAtVersion.getOid();
        return getTableInheritance(tableOid);
    }

    static TableInheritance getTableInheritance(final TableMibNode tableNode) {
        final String tableOid = tableNode.getOid();
        return getTableInheritance(tableOid);
    }

    /**
     * Each call returns a shared singleton, so implementations must not hold per-table state.
     */
    private static TableInheritance getTableInheritance(final String tableOid) {
        switch (tableOid) {
        case "1.3.6.1.4.1.2213.25.1.10":
            return WindowsFwRulesTableInheritance.INSTANCE;
        case "1.3.6.1.4.1.2213.45.1.60.20":
            return LinuxFwRulesTableInheritance.INSTANCE;
        default:
            return DefaultTableInheritance.INSTANCE;
        }
    }

    /**
     * tableMapper resolves other tables. computedRowsByTable and mibNodeChoiceSources are maps
     * supplied by the caller, keyed by table and by setting at a version.
     */
    abstract SortedSet<PolicyTableRow> getClientTableRows(final TableNodeAtVersion tableNode,
            final MibEffectivePoliciesWrapper policies,
            final Function<TableNodeAtVersion, PolicyTable> tableMapper,
            final Map<TableNodeAtVersion, List<PolicyTableRow>> computedRowsByTable,
            final Map<SettingNodeAtVersion, ChoiceSource> mibNodeChoiceSources, final boolean lockedOnClient);

    abstract SortedSet<PolicyTableRow> getClientTableRows(final DomainPolicies domainPolicies, final TableMibNode tableNode,
            final List<PolicyTableColumn> tableColumns, final boolean lockedOnClient);

    /**
     * UI rows are derived from client rows, so getClientTableRows runs first and its result is
     * passed in here.
     */
    abstract SortedSet<PolicyTableRow> getUiTableRows(final MibEffectivePoliciesWrapper policies,
            final TableNodeAtVersion tableNode, final SortedSet<PolicyTableRow> clientTableRows);

    abstract SortedSet<PolicyTableRow> getUiTableRows(final MibEffectivePoliciesWrapper policies,
            final TableMibNode tableNode, final SortedSet<PolicyTableRow> clientTableRows);

    abstract PolicyTable createPolicyTable(final TableNodeAtVersion tableNode, final boolean visible,
            final Map<String, List<String>> dependingTableValues, final Map<String, List<String>> computeValues,
            final Function<TableNodeAtVersion, PolicyTable> tableMapper, final Map<TableNodeAtVersion, List<PolicyTableRow>> rowsByTable,
            final Map<SettingNodeAtVersion, ChoiceSource> mibNodeChoiceSources, final boolean isLockedOnClient,
            final SettingNote settingNote);

    abstract PolicyTable createPolicyTable(final TableMibNode tableNode, final List<PolicyTableColumn> tableColumns,
            final boolean visible, final Map<String, List<String>> dependingTableValues,
            final Map<String, List<String>> computeValues, final boolean isLockedOnClient);

    /**
     * Rows that the index-value comparator ranks equal are stored only once, because TreeSet keeps
     * one element per comparator match.
     */
    TreeSet<PolicyTableRow> createSortedRowSet(final TableNodeAtVersion tableNodeAtVersion) {
        return new TreeSet<>(new IndexValuesRowComparator(tableNodeAtVersion.getNode(), tableNodeAtVersion.getMibVersion()));
    }

    TreeSet<PolicyTableRow> createSortedRowSet(final TableMibNode tableNode) {
        return new TreeSet<>(new IndexValuesRowComparator(tableNode));
    }
}
