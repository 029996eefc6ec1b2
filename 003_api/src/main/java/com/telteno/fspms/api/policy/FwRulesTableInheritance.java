/*
 * Builds firewall-rule policy tables for a domain by merging stored rows with default rows, in two
 * parallel forms: one keyed by a table node at a MIB version, the other by a table MIB node with
 * its column list. Each path first turns a raw row-id-to-values map into PolicyTableRow objects
 * through getOverriddenRows, which sets the inherited, added and changed flags and keeps only one
 * UDR row per firewall profile. appendDefaultValues then adds every default row that no stored row
 * overrides. The UI variants copy the client rows and add one inherited placeholder row per
 * firewall profile. Rows hold one field more than the table has columns, and the extra last slot
 * carries a copy of the priority.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBTable;

import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.mib.FirewallUtils;
import com.telteno.fspms.api.mib.FwRulesTableMibNode;
import com.telteno.fspms.api.mib.TableMibNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class FwRulesTableInheritance extends TableInheritance {
    /**
     * OID of the firewall profiles table. It is resolved at the rules node's MIB version to find
     * the profiles that get placeholder rows.
     */
    private final String fwProfilesOid;

    /**
     * Constructor
     *
     * @param fwProfilesOid OID of the profiles table.
     */
    FwRulesTableInheritance(String fwProfilesOid) {
        this.fwProfilesOid = fwProfilesOid;
    }

    @Override
    SortedSet<PolicyTableRow> getClientTableRows(TableNodeAtVersion nodeAtVersion,
                                                 MibEffectivePoliciesWrapper policies,
                                                 Function<TableNodeAtVersion, PolicyTable> tableRetriever,
                                                 Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache,
                                                 Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache,
                                                 boolean isLockedOnClient) {
        DomainPolicies domainPolicies = policies.getDomainPolicies();

        // The domain policies act as the delegate here, so the inherited, added and changed flags
        // all come from them, and the domain row map is passed as null.
        SortedSet<PolicyTableRow> rows = getOverriddenRows(nodeAtVersion, domainPolicies.getTableRows(nodeAtVersion.getOid()),
                null, domainPolicies, tableRetriever, choiceSourceCache, isLockedOnClient);

        // Default rows are built as not inherited for the root domain and as inherited for any
        // other domain.
        appendDefaultValues(nodeAtVersion, defaultRowCache, rows, domainPolicies.isRootDomain());

        return rows;
    }

    @Override
    SortedSet<PolicyTableRow> getClientTableRows(DomainPolicies domainPolicies, TableMibNode node,
                                                 List<PolicyTableColumn> columns, boolean isLockedOnClient) {

        // Same flow as the versioned overload, but each row is validated against the node and the
        // given columns.
        SortedSet<PolicyTableRow> rows = getOverriddenRows(domainPolicies, node, columns,
                domainPolicies.getTableRows(node.getOid()), null, isLockedOnClient);

        // The node must be a FwRulesTableMibNode or the cast throws. Defaults come from the node's
        // own default policy rather than from the shared cache.
        appendDefaultValues((FwRulesTableMibNode) node, rows, domainPolicies.isRootDomain());

        return rows;
    }

    @Override
    SortedSet<PolicyTableRow> getUiTableRows(MibEffectivePoliciesWrapper policies,
                                             TableNodeAtVersion nodeAtVersion,
                                             SortedSet<PolicyTableRow> clientTableRows) {
        // A TreeSet built from a SortedSet keeps that set's comparator. Copying leaves
        // clientTableRows unchanged when placeholders are added.
        TreeSet<PolicyTableRow> uiRows = new TreeSet<>(clientTableRows);

        insertSubDomainRulesPlaceholders(nodeAtVersion, policies, uiRows);

        return uiRows;
    }

    @Override
    SortedSet<PolicyTableRow> getUiTableRows(MibEffectivePoliciesWrapper policies,
                                             TableMibNode tableNode,
                                             SortedSet<PolicyTableRow> clientTableRows) {
        // Order here comes from the table node's IndexValuesRowComparator, whatever comparator the
        // client set used.
        TreeSet<PolicyTableRow> uiRows = new TreeSet<>(new IndexValuesRowComparator(tableNode));

        uiRows.addAll(clientTableRows);

        insertSubDomainRulesPlaceholders(policies, tableNode, uiRows);

        return uiRows;
    }

    private void insertSubDomainRulesPlaceholders(TableNodeAtVersion rulesNodeAtVersion,
                                                  MibEffectivePoliciesWrapper policies,
                                                  TreeSet<PolicyTableRow> uiRows) {
        // The node found at fwProfilesOid must be a MIBTable for this cast to succeed.
        MIBTable fwProfilesNode = (MIBTable) rulesNodeAtVersion.getNode().getMib()
                .getNode(fwProfilesOid, rulesNodeAtVersion.getMibVersion());
        PolicyTable fwProfiles = policies.getTable(fwProfilesNode, rulesNodeAtVersion.getMibVersion());

        int rowFieldCount = getRowFieldCount(rulesNodeAtVersion);
        String[] rowValues = new String[rowFieldCount];
        // Fields not set below stay empty strings rather than null.
        Arrays.fill(rowValues, "");

        int domainNestingLevel = policies.getDomainPolicies().getDomainNestingLevel();
        // The placeholder priority is "0" prefixed with one level char per domain nesting level,
        // so level 2 gives "..0".
        rowValues[1] = FloatAsString.adjustFwRuleNestingLevel("0", domainNestingLevel);
        rowValues[13] = "0";
        rowValues[3] = "1";

        // One placeholder is made per client profile row. Index 0 is overwritten with that
        // profile's id on each pass, and the same array is given to each builder. The rows are
        // added straight into uiRows, so a placeholder that the set's comparator finds equal to an
        // existing row is not added.
        fwProfiles.getClientRows().stream()
                .map(fwProfile -> {
                    rowValues[0] = FirewallUtils.getFwProfileId(fwProfile);
                    return PolicyTableRow.Builder.policyTableRow()
                            .changed(false)
                            .inherited(true)
                            .values(rowValues)
                            .tableNode(rulesNodeAtVersion)
                            .rowFieldCount(rowFieldCount)
                            .makeId()
                            .build();
                })
                .collect(Collectors.toCollection(() -> uiRows));
    }

    private void insertSubDomainRulesPlaceholders(MibEffectivePoliciesWrapper policies,
                                                  TableMibNode rulesTableNode,
                                                  TreeSet<PolicyTableRow> uiRows) {
        // The profiles table is reached through the choice source of the rules table's first
        // column instead of by OID.
        TableMibNode fwProfilesNode = rulesTableNode.getColumnNodes().get(0)
                .getChoiceSource().getTableMibNode();
        PolicyTable fwProfiles = policies.getTable(fwProfilesNode);

        int rowFieldCount = getRowFieldCount(rulesTableNode);
        String[] rowValues = new String[rowFieldCount];
        Arrays.fill(rowValues, "");

        int domainNestingLevel = policies.getDomainPolicies().getDomainNestingLevel();
        rowValues[1] = FloatAsString.adjustFwRuleNestingLevel("0", domainNestingLevel);
        rowValues[13] = "0";
        rowValues[3] = "1";

        fwProfiles.getClientRows().stream()
                .map(fwProfile -> {
                    rowValues[0] = FirewallUtils.getFwProfileId(fwProfile);
                    return PolicyTableRow.Builder.policyTableRow()
                            .changed(false)
                            .inherited(true)
                            .values(rowValues)
                            .tableNode(rulesTableNode)
                            .rowFieldCount(rowFieldCount)
                            .makeId()
                            .build();
                })
                .collect(Collectors.toCollection(() -> uiRows));
    }

    @Override
    PolicyTable createPolicyTable(TableNodeAtVersion nodeAtVersion,
                                  boolean rootDomain,
                                  Map<String, List<String>> tableRows,
                                  Map<String, List<String>> domainTableRows,
                                  Function<TableNodeAtVersion, PolicyTable> tableRetriever,
                                  Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache,
                                  Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache,
                                  boolean isLockedOnClient, SettingNote tableNote) {
        // No delegate is passed, so a row is inherited unless domainTableRows contains its id, and
        // the added and changed flags are always false.
        SortedSet<PolicyTableRow> rows = getOverriddenRows(nodeAtVersion, tableRows,
                domainTableRows, null, tableRetriever, choiceSourceCache, isLockedOnClient);

        appendDefaultValues(nodeAtVersion, defaultRowCache, rows, rootDomain);

        return new PolicyTable(false, rows, tableNote);
    }

    private void appendDefaultValues(TableNodeAtVersion nodeAtVersion,
                                     Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache,
                                     SortedSet<PolicyTableRow> rows, boolean rootDomain) {
        // Root and non-root default rows differ in their inherited flag, so the root domain is
        // cached under the negated MIB version. For example, version 7 is keyed as -7 for the root
        // domain and as 7 for other domains.
        TableNodeAtVersion key = rootDomain ? new TableNodeAtVersion(nodeAtVersion.getNode(),
                -nodeAtVersion.getMibVersion()) : nodeAtVersion;

        // Default rows are built once per key and reused from defaultRowCache on later calls. A
        // key whose default values are null maps to an empty list.
        List<PolicyTableRow> defaultRows = defaultRowCache.computeIfAbsent(key,
                node -> {
                    String[][] defaultRowValues = getDefaultRowValues(nodeAtVersion);
                     if (defaultRowValues == null) {
                         return Collections.emptyList();
                     }

                    int rowFieldCount = getRowFieldCount(nodeAtVersion);
                    return Arrays.stream(defaultRowValues).map(
                            defRowValues -> PolicyTableRow.Builder.policyTableRow()
                                    .inherited(!rootDomain)
                                    .added(false)
                                    .changed(false)
                                    .values(defRowValues)
                                    .tableNode(nodeAtVersion)
                                    .rowFieldCount(rowFieldCount)
                                    .makeId()
                                    .build()
                    ).collect(Collectors.toList());
                }
        );

        // The supplier returns rows itself, so the collector adds each default row that is not
        // overridden straight into rows. The value it returns is that same set.
        defaultRows.stream().filter(row -> !isDefaultRowOverridden(row, rows))
                .collect(Collectors.toCollection(() -> rows));
    }

    private void appendDefaultValues(FwRulesTableMibNode node, SortedSet<PolicyTableRow> rows,
                                     boolean rootDomain) {
        // The default policy is chosen by rootDomain, and its client rows are filtered with the
        // same override test as the cached path.
        node.getDefaultPolicy(rootDomain).getClientRows().stream()
                .filter(row -> !isDefaultRowOverridden(row, rows))
                .collect(Collectors.toCollection(() -> rows));
    }

    @Override
    PolicyTable createPolicyTable(TableMibNode tableNode,
                                  List<PolicyTableColumn> columns, boolean rootDomain,
                                  Map<String, List<String>> tableRows,
                                  Map<String, List<String>> domainTableRows, boolean isLockedOnClient) {
        SortedSet<PolicyTableRow> rows = getOverriddenRows(null, tableNode, columns,
                tableRows, domainTableRows, isLockedOnClient);

        appendDefaultValues((FwRulesTableMibNode) tableNode, rows, rootDomain);

        return new PolicyTable(false, rows);
    }

    /**
     * A delegate takes precedence. Without one, a row counts as inherited when the domain has no
     * row map at all or its map lacks this row id.
     */
    private boolean isRowInherited(MIBTable tableMibNode, String rowId,
                                   Map<String, List<String>> domainTableRows,
                                   DomainPolicies delegate) {

        if (delegate != null) {
            return delegate.isTableRowInherited(tableMibNode.getOid(), rowId);
        } else {
            // Table row is inherited if domain table don't have the same row Id as one from the
            // effective policies.
            return domainTableRows == null || !domainTableRows.containsKey(rowId);
        }
    }

    private boolean isRowInherited(TableMibNode node, String rowId,
                                   Map<String, List<String>> domainTableRows,
                                   DomainPolicies delegate) {

        if (delegate != null) {
            return delegate.isTableRowInherited(node.getOid(), rowId);
        } else {
            // Table row is inherited if domain table don't have the same row Id as one from the
            // effective policies.
            return domainTableRows == null || !domainTableRows.containsKey(rowId);
        }
    }

    /**
     * Iterates over table rows to check and mark rows as inherited or not.
     */
    private SortedSet<PolicyTableRow> getOverriddenRows(TableNodeAtVersion nodeAtVersion,
                                                        Map<String, List<String>> tableRows,
                                                        Map<String, List<String>> domainTableRows,
                                                        DomainPolicies policies,
                                                        Function<TableNodeAtVersion, PolicyTable> tableRetriever,
                                                        Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache,
                                                        boolean isLockedOnClient) {
        SortedSet<PolicyTableRow> rows = createSortedRowSet(nodeAtVersion);

        // Maps each firewall profile to the UDR row kept so far for it.
        Map<String, PolicyTableRow> udr = new HashMap<>();

        if (tableRows != null) {
            int rowFieldCount = getRowFieldCount(nodeAtVersion);

            for (Map.Entry<String, List<String>> entry : tableRows.entrySet()) {
                String rowId = entry.getKey();
                List<String> rowValues = entry.getValue();

                // This must run before the row is built, because it may rewrite the priority
                // inside rowValues. originalPriority keeps the level prefix for the UDR comparison
                // below.
                String originalPriority = removeNestingLevelFromInfinityPriority(rowValues);

                boolean rowInherited = isRowInherited(nodeAtVersion.getNode(), rowId, domainTableRows, policies);
                boolean rowAdded = policies != null && policies.isTableRowAdded(nodeAtVersion.getOid(), rowId);
                boolean rowChanged = policies != null && policies.isTableRowChanged(nodeAtVersion.getOid(), rowId);

                PolicyTableRow row = PolicyTableRow.Builder.policyTableRow()
                        .inherited(rowInherited)
                        .added(rowAdded)
                        .changed(rowChanged)
                        .id(rowId)
                        .values(rowValues)
                        .tableNode(nodeAtVersion)
                        .rowFieldCount(rowFieldCount)
                        .validateAndBuild(tableRetriever, choiceSourceCache, isLockedOnClient);

                // Only one UDR row per profile survives: the one whose priority has the most
                // nesting levels, and on a tie the first one met. For example, if the kept row's
                // priority is "..5" (2 levels) and the new one is ".3" (1 level), continue skips
                // the new row so it is never added. A new "...3" (3 levels) instead replaces the
                // kept row in both rows and udr. Which row is met first follows the map's
                // iteration order.
                if (FirewallUtils.isUdr(rowValues)) {
                    String fwProfile = FirewallUtils.getFwRuleProfile(rowValues);
                    PolicyTableRow udrRow = udr.get(fwProfile);
                    if (udrRow != null) {
                        int maxUdrLevelCount =
                                FloatAsString.getNestingLevel(FirewallUtils.getFwRulePriority(udrRow));
                        if (maxUdrLevelCount >= FloatAsString.getNestingLevel(originalPriority)) {
                            continue;
                        }

                        rows.remove(udrRow);
                        udr.put(fwProfile, row);
                    } else {
                        udr.put(fwProfile, row);
                    }
                }

                rows.add(row);
            }
        }

        return rows;
    }

    /**
     * Iterates over client table rows to check and mark rows as inherited or not.
     */
    private SortedSet<PolicyTableRow> getOverriddenRows(DomainPolicies policies,
                                                        TableMibNode node,
                                                        List<PolicyTableColumn> columns,
                                                        Map<String, List<String>> tableRows,
                                                        Map<String, List<String>> domainTableRows,
                                                        boolean isLockedOnClient) {
        SortedSet<PolicyTableRow> rows = createSortedRowSet(node);

        // Per-profile UDR rows kept so far, as in the versioned overload.
        Map<String, PolicyTableRow> udr = new HashMap<>();

        if (tableRows != null) {
            int rowFieldCount = getRowFieldCount(node);

            for (Map.Entry<String, List<String>> entry : tableRows.entrySet()) {
                String rowId = entry.getKey();
                List<String> rowValues = entry.getValue();

                String originalPriority = removeNestingLevelFromInfinityPriority(rowValues);

                boolean rowInherited = isRowInherited(node, rowId, domainTableRows, policies);
                boolean rowAdded = policies != null && policies.isTableRowAdded(node.getOid(), rowId);
                boolean rowChanged = policies != null && policies.isTableRowChanged(node.getOid(), rowId);

                PolicyTableRow row = PolicyTableRow.Builder.policyTableRow()
                        .inherited(rowInherited)
                        .added(rowAdded)
                        .changed(rowChanged)
                        .id(rowId)
                        .values(rowValues)
                        .tableNode(node)
                        .rowFieldCount(rowFieldCount)
                        .validateAndBuild(node, columns, isLockedOnClient);

                // Same one-UDR-per-profile rule as the versioned overload: a new UDR row with no
                // more nesting levels than the kept one is dropped.
                if (FirewallUtils.isUdr(rowValues)) {
                    String fwProfile = FirewallUtils.getFwRuleProfile(rowValues);
                    PolicyTableRow udrRow = udr.get(fwProfile);
                    if (udrRow != null) {
                        int maxUdrLevelCount =
                                FloatAsString.getNestingLevel(FirewallUtils.getFwRulePriority(udrRow));
                        if (maxUdrLevelCount >= FloatAsString.getNestingLevel(originalPriority)) {
                            continue;
                        }

                        rows.remove(udrRow);
                        udr.put(fwProfile, row);
                    } else {
                        udr.put(fwProfile, row);
                    }
                }

                rows.add(row);
            }
        }

        return rows;
    }

    /**
     * Strips level chars only from infinity priorities. For example, "..?" becomes "?" and ".!"
     * becomes "!", written back in place at index 1 of the caller's list; a priority such as "..5"
     * is left as it is. The value before stripping is returned.
     */
    private String removeNestingLevelFromInfinityPriority(List<String> rowValues) {
        String priority = FirewallUtils.getFwRulePriority(rowValues);

        // Adding a char to a String gives the two-character suffixes ".?" and ".!".
        if (priority.endsWith(FloatAsString.LEVEL_CHAR + FloatAsString.POS_INFINITY)
                || priority.endsWith(FloatAsString.LEVEL_CHAR + FloatAsString.NEG_INFINITY)) {
            rowValues.set(1, FloatAsString.deleteNestingLevelPrefix(priority));
        }

        return priority;
    }

    /**
     * A default row is overridden by a stored row of the same profile in two cases: both have the
     * same UDR type, or the stored row's field at the default row's last index equals the default
     * priority.
     */
    private boolean isDefaultRowOverridden(PolicyTableRow defaultRow,
                                           SortedSet<PolicyTableRow> overriddenRows) {

        // Find out if table has a row that overrides default row - based on Profile/Type/Priority
        // fields.
        for (PolicyTableRow row : overriddenRows) {
            List<String> rowValues = row.getValues();

            // A row shorter than the default row, or one for another profile, cannot override it.
            if (rowValues.size() < defaultRow.getValues().size()
                    || !defaultRow.getValue(0).equals(FirewallUtils.getFwRuleProfile(rowValues))) {
                continue;
            }

            if (FirewallUtils.isUdr(defaultRow.getValue(3))
                    && defaultRow.getValue(3).equals(FirewallUtils.getFwRuleType(rowValues))) {
                return true;
            }

            // With a default row of 15 values this reads index 14, the slot that holds the copied
            // priority. A blank value there never matches.
            String defPriority = rowValues.get(defaultRow.getValues().size() - 1);
            if (!StringUtils.isBlank(defPriority)
                    && defaultRow.getValue(1).equals(defPriority)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates default values: copies <i>priority</i> field to the last position.
     *
     * @return default row values with <i>priority</i> field copied to the last position
     */
    public static String[][] getDefaultRowValues(TableNodeAtVersion nodeAtVersion) {
        // For example, with 14 columns each result row has 15 fields. The first 14 values of each
        // default row are copied, and field 14 gets a copy of field 1. Each default row needs at
        // least columnCount - 1 values, or arraycopy throws.
        String[][] defaultRowValues = nodeAtVersion.getDefaultRowValues();
        int columnCount = getRowFieldCount(nodeAtVersion);
        int rowsCount = defaultRowValues.length;

        String[][] result = new String[rowsCount][columnCount];

        for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
            System.arraycopy(defaultRowValues[rowIndex], 0, result[rowIndex], 0, columnCount - 1);
            result[rowIndex][columnCount - 1] = defaultRowValues[rowIndex][1];
        }

        return result;
    }

    private static int getRowFieldCount(TableNodeAtVersion nodeAtVersion) {
        // FW rules table contains 2 fields with the same name (priority) in the same row.
        // We need all table fields to store values of all columns.
        return nodeAtVersion.getColumnCount() + 1;
    }

    private static int getRowFieldCount(TableMibNode node) {
        // FW rules table contains 2 fields with the same name (priority) in the same row.
        // We need all table fields to store values of all columns.
        return node.getColumnCount() + 1;
    }
}
