/*
 * Builds the rows of a policy table by merging rows stored in policies with the table's default
 * rows, and applies no extra UI-side rule. There are two parallel paths. One is keyed by a table
 * node at a MIB version: it validates rows through a table retriever and a choice-source cache,
 * and memoizes default rows in a cache the caller supplies. The other is keyed by a TableMibNode
 * with explicit columns and takes its default rows from the node's default policy. In both paths
 * the stored rows are flagged and inserted first, then the defaults are added to the same sorted
 * set.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBTable;

import com.telteno.fspms.api.mib.TableMibNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.telteno.fspms.api.policy.PolicyTable.Builder.policyTable;
import static com.telteno.fspms.api.policy.PolicyTableRow.Builder.policyTableRow;

final class DefaultTableInheritance extends TableInheritance{

    /**
     * Shared stateless instance; every cache and policy source arrives as a parameter, so one
     * instance serves all callers.
     */
    static final TableInheritance INSTANCE = new DefaultTableInheritance();

    private DefaultTableInheritance() {
    }

    @Override
    SortedSet<PolicyTableRow> getClientTableRows(TableNodeAtVersion tableNodeAtVersion, MibEffectivePoliciesWrapper policies, Function<TableNodeAtVersion, PolicyTable> tableRetriever, Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache, boolean isLockedOnClient) {
        DomainPolicies domainPolicies = policies.getDomainPolicies();
        // The domain policies act as the delegate, so the inherited, added and changed flags come
        // from DomainPolicies, and no separate domain row map is needed.
        SortedSet<PolicyTableRow> rows = getOverriddenRows(tableNodeAtVersion, domainPolicies.getTableRows(tableNodeAtVersion.getOid()), null, domainPolicies, tableRetriever, choiceSourceCache, isLockedOnClient);
        // Defaults go in after the stored rows because a sorted set keeps the element already
        // present; a default that the set's ordering treats as equal to a stored row is dropped.
        appendDefaultValues(tableNodeAtVersion, defaultRowCache, rows);
        return rows;
    }

    @Override
    SortedSet<PolicyTableRow> getClientTableRows(DomainPolicies domainPolicies, TableMibNode node, List<PolicyTableColumn> columns, boolean isLockedOnClient) {
        SortedSet<PolicyTableRow> rows = getOverriddenRows(domainPolicies, node, columns, domainPolicies.getTableRows(node.getOid()), null, isLockedOnClient);
        // Which default rows apply depends on whether the domain is the root domain, that is,
        // nesting level 0.
        rows.addAll(node.getDefaultPolicy(domainPolicies.isRootDomain()).getClientRows());//apply default values
        return rows;
    }

    @Override
    SortedSet<PolicyTableRow> getUiTableRows(MibEffectivePoliciesWrapper policies, TableNodeAtVersion tableNodeAtVersion, SortedSet<PolicyTableRow> clientTableRows) {
        // Under default inheritance the UI shows exactly the client rows, unfiltered.
        return clientTableRows;
    }

    @Override
    SortedSet<PolicyTableRow> getUiTableRows(MibEffectivePoliciesWrapper policies, TableMibNode tableMibNode, SortedSet<PolicyTableRow> clientTableRows) {
        return clientTableRows;
    }

    @Override
    PolicyTable createPolicyTable(TableNodeAtVersion tableNodeAtVersion, boolean domainRoot, Map<String, List<String>> tableRows, Map<String, List<String>> domainTableRows, Function<TableNodeAtVersion, PolicyTable> tableRetriever, Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache, boolean isLockedOnClient, SettingNote tableNote) {
        // No delegate here, so a row counts as inherited only when its id is absent from
        // domainTableRows, and added and changed are always false; e.g. rows r1 and r2 with
        // domainTableRows holding r2 give r1 inherited and r2 not inherited.
        SortedSet<PolicyTableRow> rows = getOverriddenRows(tableNodeAtVersion, tableRows, domainTableRows, null, tableRetriever, choiceSourceCache, isLockedOnClient);
        appendDefaultValues(tableNodeAtVersion, defaultRowCache, rows);
        return new PolicyTable(false, rows, tableNote);
    }

    private void appendDefaultValues(TableNodeAtVersion tableNodeAtVersion, Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache, SortedSet<PolicyTableRow> rows) {
        // computeIfAbsent builds the default rows once per node and version. A table without
        // default values caches an empty list, so the MIB node is queried only once even then.
        rows.addAll(defaultRowCache.computeIfAbsent(tableNodeAtVersion, nodeAtVersion -> {
            MIBTable node = nodeAtVersion.getNode();
            int mibVersion = nodeAtVersion.getMibVersion();
            String[][] defaultRowValues = node.getDefaultRowValues(mibVersion);
            if (defaultRowValues == null) {
                return Collections.emptyList();
            }

            // Each default row is marked inherited, neither added nor changed, and makeId derives
            // its id from the row values because defaults carry no stored row id.
            return Arrays.stream(defaultRowValues)
                    .map(rowValues -> policyTableRow()
                            .inherited(true)
                            .added(false)
                            .changed(false)
                            .values(rowValues)
                            .tableNode(nodeAtVersion)
                            .makeId()
                            .build())
                    .collect(Collectors.toList());
        }));
    }

    @Override
    PolicyTable createPolicyTable(TableMibNode tableNode, List<PolicyTableColumn> columns, boolean rootDomain, Map<String, List<String>> tableRows, Map<String, List<String>> domainTableRows, boolean isLockedOnClient) {
        // A null delegate makes inheritance depend only on domainTableRows, as in the versioned
        // createPolicyTable.
        SortedSet<PolicyTableRow> rows = getOverriddenRows(null, tableNode, columns, tableRows, domainTableRows, isLockedOnClient);
        rows.addAll(tableNode.getDefaultPolicy(rootDomain).getClientRows());//apply default values
        return policyTable()
                .columns(columns)
            .clientRows(rows)
            .build();

    }

    /*
     * Dealing with generic table node (MIBTable interface) - both MibTable and CollectionNode have common interface MIBTable but has no common behavior
     */
    private boolean isRowInherited(MIBTable tableMibNode, String rowId, Map<String, List<String>> domainTableRows, DomainPolicies delegate) {
        // With a delegate, domainTableRows is ignored; DomainPolicies reports a row as inherited
        // when the table has no rows, the row is absent, or the row is in its inherited-id set.
        if (delegate != null) {
            return delegate.isTableRowInherited(tableMibNode.getOid(), rowId);
        }
        // A null domainTableRows treats every row as inherited.
        return domainTableRows == null || !domainTableRows.containsKey(rowId);
    }

    /*
     * Dealing with TableMibNode for relaying MibTable and CollectionNode common behavior
     */
    private boolean isRowInherited(TableMibNode node, Map<String, List<String>> domainTableRows, String rowId, DomainPolicies delegate) {
        // Same rule as the MIBTable overload, kept separate because the two node types share no
        // behavior.
        if (delegate != null) {
            return delegate.isTableRowInherited(node.getOid(), rowId);
        }

        return domainTableRows == null || !domainTableRows.containsKey(rowId);
    }

    /*
     * Dealing with generic table node (MIBTable interface) - both MibTable and CollectionNode have common interface MIBTable but has no common behavior
     */
    private SortedSet<PolicyTableRow> getOverriddenRows(TableNodeAtVersion tableNodeAtVersion, Map<String, List<String>> tableRows, Map<String, List<String>> domainTableRows, DomainPolicies delegate, Function<TableNodeAtVersion, PolicyTable> tableRetriever, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache, boolean isLockedOnClient) {
        SortedSet<PolicyTableRow> rows = createSortedRowSet(tableNodeAtVersion);
        // A null row map yields an empty set, leaving the defaults as the only rows.
        if (tableRows != null) {
            
            for (Map.Entry<String, List<String>> entry : tableRows.entrySet()) {
                String rowId = entry.getKey();
                List<String> rowValues = entry.getValue();
                boolean rowInherited = isRowInherited(tableNodeAtVersion.getNode(), rowId, domainTableRows, delegate);
                // Added and changed can be true only with a delegate; "changed" means the node
                // path that edited the row names this very domain's id.
                boolean rowAdded = delegate != null && delegate.isTableRowAdded(tableNodeAtVersion.getOid(), rowId);
                boolean rowChanged = delegate != null && delegate.isTableRowChanged(tableNodeAtVersion.getOid(), rowId);
                // validateAndBuild checks the row against the versioned table, using the retriever
                // and choice-source cache, before it enters the set.
                rows.add(policyTableRow()
                        .inherited(rowInherited)
                        .added(rowAdded)
                        .changed(rowChanged)
                        .id(rowId)
                        .values(rowValues)
                        .tableNode(tableNodeAtVersion)
                        .validateAndBuild(tableRetriever, choiceSourceCache, isLockedOnClient));
            }
        }
        return rows;
    }

    /*
     * Dealing with TableMibNode for relaying MibTable and CollectionNode common behavior
     */
    private SortedSet<PolicyTableRow> getOverriddenRows(DomainPolicies delegate, TableMibNode node, List<PolicyTableColumn> columns, Map<String, List<String>> tableRows, Map<String, List<String>> domainTableRows, boolean isLockedOnClient) {
        SortedSet<PolicyTableRow> rows = createSortedRowSet(node);
        if (tableRows != null) {
            for (Map.Entry<String, List<String>> entry : tableRows.entrySet()) {
                String rowId = entry.getKey();
                List<String> rowValues = entry.getValue();
                boolean rowInherited = isRowInherited(node, domainTableRows, rowId, delegate);
                boolean rowAdded = delegate != null && delegate.isTableRowAdded(node.getOid(), rowId);
                boolean rowChanged = delegate != null && delegate.isTableRowChanged(node.getOid(), rowId);
                // Here validation uses the TableMibNode and the explicit columns instead of a
                // retriever.
                rows.add(policyTableRow()
                        .inherited(rowInherited)
                        .added(rowAdded)
                        .changed(rowChanged)
                        .id(rowId)
                        .values(rowValues)
                        .tableNode(node)
                        .validateAndBuild(node, columns, isLockedOnClient));
            }
        }
        return rows;
    }
}
