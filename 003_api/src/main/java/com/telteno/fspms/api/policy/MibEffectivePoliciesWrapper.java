/*
 * Builds the policy settings and tables seen by one domain by overlaying the user values in
 * DomainPolicies on MIB defaults. There are two parallel families. One is keyed by a MIB node plus
 * MIB version and builds every result from the MIB. The other works on SettingMibNode or
 * TableMibNode, returning the node's prebuilt default policy unchanged when the domain overrides
 * nothing. Results are memoized in per-wrapper maps. A dynamic choice list is built from another
 * table's client rows through getClientOnlyTable, so looking up a setting or column can trigger
 * building a second table.
 */
package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.api.mib.ColumnMibNode;
import com.telteno.fspms.api.mib.MibsBuilder;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.api.mib.TableMibNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class MibEffectivePoliciesWrapper extends EffectivePoliciesWrapper {

    /**
     * Static choices come straight from the node's default policy. Dynamic ones are rebuilt from
     * the client rows of the source table that the caller's retriever returns.
     */
    public static List<PolicyChoice> getChoices(SettingMibNode settingNode, Function<TableMibNode, PolicyTable> tableRetriever) {
        ChoiceSource choiceSource = settingNode.getChoiceSource();
        if (!choiceSource.isDynamic()) {
            return settingNode.getDefaultPolicy().getPolicyChoices();
        }
        TableMibNode tableNode = choiceSource.getTableMibNode();
        PolicyTable table = tableRetriever.apply(tableNode);
        return createChoices(settingNode, table, choiceSource);
    }

    /**
     * Each client row is handed over as an array of its values. The node's required flag goes to
     * createChoices with it.
     */
    private static List<PolicyChoice> createChoices(SettingMibNode node, PolicyTable table, ChoiceSource choiceSource) {
      return choiceSource.createChoices(table.getClientRows().stream().map(PolicyTableRow::valuesToArray), node.isRequired());
    }

    public static List<PolicyChoice> filterUdrTypeInFwRules(String oid, boolean includeUiRows, List<PolicyChoice> choices) {
        // A null list passes through unchanged. Filtering returns a new list, while the unfiltered
        // path returns the caller's own list.
        if (choices == null) {
            return null;
        }
        // The choice with value "4" is dropped when UI rows are included or for the two listed OIDs
        if (!includeUiRows && !"1.3.6.1.4.1.2213.25.1.10.1.40".equals(oid) && !"1.3.6.1.4.1.2213.45.1.60.20.1.40".equals(oid)) {
            return choices;
        }
        return choices.stream().filter(choice -> !"4".equals(choice.getValue())).collect(Collectors.toList());
    }

    /**
     * A table-backed restriction is built only when the choice source is not the MIB constant and
     * its OID resolves to a MIBTable at this MIB version. In every other case the leaf's own MIB
     * restriction is used.
     */
    public static PolicyRestriction getRestriction(SettingNodeAtVersion nodeAtVersion, Function<TableNodeAtVersion, PolicyTable> tableRetriever, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache) {
        MIBLeaf settingNode = nodeAtVersion.getNode();
        int mibVersion = nodeAtVersion.getMibVersion();
        ChoiceSource choiceSource = getChoiceSource(nodeAtVersion, choiceSourceCache);
        if (choiceSource != ChoiceSource.MIB) {
            String tableOid = choiceSource.getTableOid();
            MIBNode node = settingNode.getMib().getNode(tableOid, mibVersion);
            if (node instanceof MIBTable) {
                MIBTable tableMibNode = (MIBTable) node;
                PolicyTable table = tableRetriever.apply(new TableNodeAtVersion(tableMibNode, mibVersion));
                return getRestriction(settingNode, table, choiceSource);
            }
        }
        return settingNode.getRestriction();
    }

    /**
     * Returns null when the choice source yields no list. Otherwise it wraps one SnmpVar per
     * choice, carrying that choice's value and name, in a choice restriction.
     */
    private static PolicyRestriction getRestriction(MIBLeaf leafMibNode, PolicyTable table, ChoiceSource choiceSource) {
        List<PolicyChoice> choices = choiceSource.createChoices(table.getClientRows().stream().map(PolicyTableRow::valuesToArray), leafMibNode.isRequired());
        if (choices == null) {
            return null;
        }
        return new NortaZo.TelteNo.policy.impl.PolicyChoice(
                false,
                choices
                        .stream()
                        .map(choice -> SnmpVar.createSnmpVar(leafMibNode, choice.getValue(), null, choice.getName()))
                        .toArray(SnmpVar[]::new)
        );
    }

    public static ChoiceSource getChoiceSource(SettingNodeAtVersion settingNodeAtVersion, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache) {
        // The cache keeps one ChoiceSource per node and version. It is created from the MIB on
        // first request, with null as the third argument.
        return choiceSourceCache.computeIfAbsent(settingNodeAtVersion, nodeAtVersion -> MibsBuilder.createChoiceSource(settingNodeAtVersion.getNode(), nodeAtVersion.getMibVersion(), null));
    }

    /**
     * Caches live only as long as this wrapper and are transient, so they are not serialized. The
     * *AtVersion maps use HashMap keys, while the node-only maps are IdentityHashMaps and match a
     * node only by reference.
     */
    private final transient Map<SettingNodeAtVersion, PolicySetting> policySettingCache = new HashMap<>();
    private final transient Map<SettingMibNode, PolicySetting> userPolicySettingCache = new IdentityHashMap<>();
    private final transient Map<TableNodeAtVersion, PolicyTable> policyTableCache = new HashMap<>();
    private final transient Map<TableMibNode, PolicyTable> userPolicyTableCache = new IdentityHashMap<>();

    private final DomainPolicies domainPolicies;

    public MibEffectivePoliciesWrapper(EffectivePolicies effectivePolicies) {
        super(effectivePolicies);
        // The domain policies are read once here. All overrides, lock flags and inheritance flags
        // below come from this object.
        this.domainPolicies = effectivePolicies.getDomainPolicies();
    }

    public static MibEffectivePoliciesWrapper emptyEffectivePolicies() {
        return new MibEffectivePoliciesWrapper(EffectivePolicies.emptyEffectivePolicies());
    }

    /**
     * The result is cached per node and version. The value falls back to the MIB default when the
     * domain has none. Validation uses the same restriction that supplies the type, choices and
     * range, so dynamic choices are checked against the current source-table rows.
     */
    public PolicySetting getSetting(MIBLeaf settingNode, int mibVersion) {
        final String oid = settingNode.getOid();
        return policySettingCache.computeIfAbsent(new SettingNodeAtVersion(settingNode, mibVersion),
                k -> {
                    final PolicyRestriction policyRestriction = getRestriction(settingNode, mibVersion);
                    String value = getValue(settingNode);
                    String inheritedValue = getInheritedValue(settingNode);
                    boolean lockedOnClient = isLockedOnClient(settingNode);
                    PolicyValidationResult validationResult = PolicyUtils.validateValueAndRestrictions(settingNode, value, policyRestriction, lockedOnClient);
                    return PolicySetting.Builder.policySetting()
                            .name(settingNode.getName())
                            .oid(oid)
                            .changed(domainPolicies.isSettingChanged(oid))
                            .lockedOnClient(lockedOnClient)
                            .lockedOnClientInherited(domainPolicies.isLockedOnClientInherited(oid))
                            .lockedOnClientChanged(domainPolicies.isLockedOnClientChanged(oid))
                            .type(PolicySettingType.resolveSettingType(settingNode, policyRestriction))
                            .choices(MibsBuilder.getChoices(policyRestriction))
                            .range(MibsBuilder.getRange(policyRestriction))
                            .value(value)
                            .inheritedValue(inheritedValue)
                            .valueInherited(domainPolicies.isSettingInherited(oid))
                            .validationResult(validationResult)
                            .build();
                }
        );
    }

    /**
     * With no user value, no user lock and no dynamic choices backed by domain rows, the node's
     * shared default policy is returned without copying. Anything else is cached per node object.
     * For example, a null value with a user lock of true gives the default value with
     * lockedOnClient true.
     */
    public PolicySetting getSetting(SettingMibNode node) {
        final String oid = node.getOid();
        final String userValue = domainPolicies.getSettingValue(oid);
        final Boolean userLockedOnClient = domainPolicies.getLockedOnClient(oid);
        PolicySetting defaultPolicy = node.getDefaultPolicy();
        if (userValue == null && userLockedOnClient == null && noDynamicChoices(node)) {
            return defaultPolicy;
        }
        final String delegateInheritedValue = domainPolicies.getInheritedValue(oid);
        // The inherited value falls back to the default policy's own value when the domain has
        // none.
        final String inheritedValue = delegateInheritedValue != null ? delegateInheritedValue : defaultPolicy.getValue();
        return userPolicySettingCache.computeIfAbsent(node,
                k -> {
                    String value = userValue == null ? defaultPolicy.getValue() : userValue;
                    // Choices are always recomputed here, because a dynamic source may be backed
                    // by domain rows that differ from the defaults.
                    List<PolicyChoice> choices = getChoices(node, this::getClientOnlyTable);
                    PolicyRange range = defaultPolicy.getRange();
                    boolean lockedOnClient = userLockedOnClient == null
                            ? defaultPolicy.isLockedOnClient()
                            : userLockedOnClient;
                    PolicyValidationResult validationResult = PolicyUtils.validateValueAndRestrictions(node, value, choices, range, lockedOnClient);
                    PolicySetting.Builder builder = PolicySetting.Builder.samePolicySettingAs(defaultPolicy)
                            .changed(domainPolicies.isSettingChanged(oid))
                            .lockedOnClient(lockedOnClient)
                            .lockedOnClientInherited(domainPolicies.isLockedOnClientInherited(oid))
                            .lockedOnClientChanged(domainPolicies.isLockedOnClientChanged(oid))
                            .value(value)
                            .inheritedValue(inheritedValue)
                            .valueInherited(domainPolicies.isSettingInherited(oid))
                            .validationResult(validationResult)
                            .choices(choices);
                    return builder.build();
                }
        );
    }

    private boolean noDynamicChoices(SettingMibNode node) {
        ChoiceSource choiceSource = node.getChoiceSource();
        // This is true for a static source, or when the domain holds no rows map (null) for the
        // source table. An empty map counts as rows present.
        return !choiceSource.isDynamic() || domainPolicies.getTableRows(choiceSource.getTableOid()) == null;
    }

    public boolean isLockedOnClient(MIBNode mibNode) {
        // A domain lock override wins; otherwise the MIB default decides.
        Boolean value = domainPolicies.getLockedOnClient(mibNode.getOid());
        if (value != null) {
            return value;
        }
        return MibsBuilder.isLockedOnClientByDefault(mibNode);
    }

    private String getValue(MIBLeaf settingNode) {
        // This is the domain's own value for the OID, and it is separate from the inherited value
        // read below. Both fall back to the same MIB default.
        String value = domainPolicies.getSettingValue(settingNode.getOid());
        if (value != null) {
            return value;
        }
        return MibsBuilder.getDefaultValue(settingNode);
    }

    private String getInheritedValue(MIBLeaf settingNode) {
        String value = domainPolicies.getInheritedValue(settingNode.getOid());
        if (value == null) {
            value = MibsBuilder.getDefaultValue(settingNode);
        }
        return value;
    }

    public PolicyTable getTable(MIBTable tableNode, int mibVersion) {
        return getTable(new TableNodeAtVersion(tableNode, mibVersion));
    }

    /**
     * The public lookups include UI rows. getClientOnlyTable omits them and is the path used for
     * building choice lists.
     */
    public PolicyTable getTable(TableNodeAtVersion tableNodeAtVersion) {
        return getTable(tableNodeAtVersion, true);
    }

    public PolicyTable getClientOnlyTable(TableNodeAtVersion tableNodeAtVersion) {
        return getTable(tableNodeAtVersion, false);
    }

    private PolicyTable getTable(TableNodeAtVersion tableNodeAtVersion, boolean includeUiRows) {
        return policyTableCache.computeIfAbsent(tableNodeAtVersion,
                nodeAtVersion -> {
                    TableInheritance tableInheritance = TableInheritance.getTableInheritance(nodeAtVersion);
                    MIBTable tableMibNode = nodeAtVersion.getNode();
                    // The table's inheritance strategy builds the client rows. It gets this
                    // wrapper, this::getTable for other tables, and the default-row and
                    // choice-source caches held by effectivePolicies.
                    SortedSet<PolicyTableRow> clientRows = tableInheritance.getClientTableRows(
                            tableNodeAtVersion,
                            this,
                            this::getTable,
                            effectivePolicies.getDefaultRowCache(),
                            effectivePolicies.getChoiceSourceCache(),
                            isLockedOnClient(tableMibNode)
                    );
                    // UI rows are derived from the client rows just built, so client rows must
                    // come first. Without UI rows the field is null rather than empty.
                    SortedSet<PolicyTableRow> uiRows = includeUiRows
                            ? tableInheritance.getUiTableRows(this, nodeAtVersion, clientRows)
                            : null;
                    String oid = nodeAtVersion.getOid();
                    return PolicyTable.Builder.policyTable()
                            .name(tableMibNode.getName())
                            .oid(oid)
                            .changed(domainPolicies.isTableChanged(oid))
                            .lockedOnClient(isLockedOnClient(tableMibNode))
                            .lockedOnClientInherited(domainPolicies.isLockedOnClientInherited(oid))
                            .lockedOnClientChanged(domainPolicies.isLockedOnClientChanged(oid))
                            .columns(getColumns(nodeAtVersion, includeUiRows))
                            .clientRows(clientRows)
                            .uiRows(uiRows)
                            .build();
                }
        );
    }

    public PolicyTable getTable(TableMibNode node) {
        return getTable(node, true);
    }

    public PolicyTable getClientOnlyTable(TableMibNode node) {
        return getTable(node, false);
    }

    private PolicyTable getTable(TableMibNode node, boolean includeUiRows) {
        final String oid = node.getOid();
        final Map<String, List<String>> userTableRows = domainPolicies.getTableRows(oid);
        final Boolean userLockedOnClient = domainPolicies.getLockedOnClient(oid);
        PolicyTable defaultPolicy = node.getDefaultPolicy(domainPolicies.isRootDomain());
        // Firewall-rules tables requested with UI rows never take this shortcut, even with no user
        // data, so their UI rows are always built. The default policy differs for the root domain.
        if (userTableRows == null && userLockedOnClient == null && noDynamicChoices(node) && (!PolicyUtils.isFwRulesTable(oid) || !includeUiRows)) {
            return defaultPolicy;
        }
        return userPolicyTableCache.computeIfAbsent(node,
                tableMibNode -> {
                    TableInheritance tableInheritance = TableInheritance.getTableInheritance(tableMibNode);
                    boolean lockedOnClient = userLockedOnClient == null
                                    ? defaultPolicy.isLockedOnClient()
                                    : userLockedOnClient;
                    // Columns are built before the rows because getClientTableRows takes them as
                    // input.
                    List<PolicyTableColumn> columns = getColumns(tableMibNode, includeUiRows);
                    SortedSet<PolicyTableRow> clientRows = tableInheritance.getClientTableRows(domainPolicies, tableMibNode, columns, lockedOnClient);
                    SortedSet<PolicyTableRow> uiRows = includeUiRows
                            ? tableInheritance.getUiTableRows(this, tableMibNode, clientRows)
                            : null;
                    PolicyTable.Builder builder = PolicyTable.Builder.samePolicyTableAs(defaultPolicy)
                            .changed(domainPolicies.isTableChanged(oid))
                            .lockedOnClient(lockedOnClient)
                            .lockedOnClientInherited(domainPolicies.isLockedOnClientInherited(oid))
                            .lockedOnClientChanged(domainPolicies.isLockedOnClientChanged(oid))
                            .columns(columns)
                            .clientRows(clientRows)
                            .uiRows(uiRows);
                    return builder.build();
                }
        );
    }

    private boolean noDynamicChoices(TableMibNode node) {
        // This returns false as soon as one column has a dynamic source whose table holds domain
        // rows. If no column has a dynamic source, the loop is skipped.
        if (!node.columnsHaveDynamicChoiceSources()) {
            return true;
        }
        for (ColumnMibNode columnNode : node.getColumnNodes()) {
            if (!noDynamicChoices(columnNode)) {
                return false;
            }
        }
        return true;
    }

    private List<PolicyTableColumn> getColumns(TableNodeAtVersion node, boolean includeUiRows) {
        // Columns are visited by index from 0 to count minus 1. Each restriction may pull dynamic
        // choices from another table through getRestriction.
        int columnCount = node.getColumnCount();
        List<PolicyTableColumn> columns = new ArrayList<>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            MIBLeaf columnNode = node.getColumnNode(i);
            String oid = columnNode.getOid();
            PolicyRestriction policyRestriction = getRestriction(columnNode, node.getMibVersion());
            List<PolicyChoice> choices = filterUdrTypeInFwRules(oid, includeUiRows, MibsBuilder.getChoices(policyRestriction));
            columns.add(
                    PolicyTableColumn.Builder.policyTableColumn()
                            .oid(oid)
                            .name(columnNode.getName())
                            .type(PolicySettingType.resolveSettingType(columnNode, policyRestriction))
                            .choices(choices)
                            .range(MibsBuilder.getRange(policyRestriction))
                            .build()
            );
        }
        return columns;
    }

    private List<PolicyTableColumn> getColumns(TableMibNode node, boolean includeUiRows) {
        // Default columns and column nodes are walked in lockstep through one iterator, so both
        // lists must have the same order and at least as many nodes as default columns. Each copy
        // keeps the default column and replaces only its choices.
        List<PolicyTableColumn> defaultColumns = node.getDefaultPolicy(domainPolicies.isRootDomain()).getColumns();
        List<ColumnMibNode> columnNodes = node.getColumnNodes();
        List<PolicyTableColumn> columns = new ArrayList<>(columnNodes.size());
        Iterator<ColumnMibNode> i = columnNodes.iterator();
        for (PolicyTableColumn defaultColumn : defaultColumns) {
            List<PolicyChoice> choices = filterUdrTypeInFwRules(node.getOid(), includeUiRows, getChoices(i.next(), this::getClientOnlyTable));
            columns.add(
                    PolicyTableColumn.Builder.samePolicyTableColumnAs(defaultColumn)
                            .choices(choices)
                            .build()
            );
        }
        return columns;
    }

    public PolicyRestriction getRestriction(MIBLeaf leafMibNode, int mibVersion) {
        return getRestriction(new SettingNodeAtVersion(leafMibNode, mibVersion));
    }

    public PolicyRestriction getRestriction(SettingNodeAtVersion nodeAtVersion) {
        // Dynamic choice lists for restrictions are always read from client rows only, never from
        // UI rows.
        return getRestriction(
                nodeAtVersion,
                this::getClientOnlyTable,
                effectivePolicies.getChoiceSourceCache()
        );
    }

    public DomainPolicies getDomainPolicies() {
        return domainPolicies;
    }

    public PolicyItem<SettingNote> getSettingNote(String oid) {
        return effectivePolicies.getSettingNote(oid);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

}
