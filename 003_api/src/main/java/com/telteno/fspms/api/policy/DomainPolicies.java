package com.telteno.fspms.api.policy;

import com.telteno.common.account.NodePathUtils;
import com.telteno.common.lang.ObjectUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holder for settings and tables from the specified domain.
 * Container is designed for immutability. Use {@link DomainPolicies.Builder} to build {@link DomainPolicies}.
 * {@link DomainPolicies.Builder} fails if domain policies has missing values.
 */
public final class DomainPolicies implements Serializable{

    /**
     * The shared empty instance that readResolve hands back in place of equal deserialized copies.
     */
    public static final DomainPolicies EMPTY_DOMAIN_POLICIES = domainPolicies().build();

    private static final long serialVersionUID = -6415879613525067610L;
    private final long domainId;
    private final int domainNestingLevel;
    private final Map<String, PolicyItem<String>> settingValues;
    private final Map<String, PolicyItem<Boolean>> lockedOnClient;
    private final Map<String, Map<String, List<String>>> tableRows;
    private final Map<String, Set<String>> inheritedTableRowIds;
    private final Map<String, Set<String>> addedTableRowIds;
    private final Map<String, Map<String, String>> rowsChangedOnNodePath;
    private final Map<String, Map<String, String>> rowsOverriddenOnNodePath;
    private final Map<String, PolicyItem<SettingNote>> settingNotes;
    private final boolean hasPolicyChanges;
    private final boolean hasNoteChanges;

    public static DomainPolicies.Builder domainPolicies() {
        return new Builder();
    }

    /**
     * Only null maps are rejected; empty maps are allowed, so a domain with no settings still
     * builds.
     */
    private DomainPolicies(Builder builder) {
        // allow empty domain policies
        domainId = builder.domainId;
        domainNestingLevel = builder.domainNestingLevel;
        settingValues = Objects.requireNonNull(builder.settingValues);
        lockedOnClient = Objects.requireNonNull(builder.lockedOnClient);
        tableRows = Objects.requireNonNull(builder.tableRows);
        inheritedTableRowIds = Objects.requireNonNull(builder.inheritedTableRowIds);
        addedTableRowIds = Objects.requireNonNull(builder.addedTableRowIds);
        rowsChangedOnNodePath = Objects.requireNonNull(builder.rowsChangedOnNodePath);
        rowsOverriddenOnNodePath = Objects.requireNonNull(builder.rowsOverriddenOnNodePath);
        settingNotes = Objects.requireNonNull(builder.settingNotes);
        // Both change flags are worked out once here, which holds only while the given maps are
        // not changed after building.
        hasPolicyChanges = settingValues.values().stream().anyMatch(PolicyItem::isChanged)
                || lockedOnClient.values().stream().anyMatch(PolicyItem::isChanged)
                || rowsChangedOnNodePath.keySet().stream().anyMatch(this::isTableChanged);
        hasNoteChanges = settingNotes.values().stream().anyMatch(PolicyItem::isChanged);
    }

    public long getDomainId() {
        return domainId;
    }

    public boolean isRootDomain() {
        // Nesting level 0 marks the root; the builder's default is also 0, so a domain built
        // without a level counts as root.
        return domainNestingLevel == 0;
    }

    public int getDomainNestingLevel() {
        return domainNestingLevel;
    }

    public boolean hasPolicyChanges() {
        return hasPolicyChanges;
    }

    public boolean hasNoteChanges() {
        return hasNoteChanges;
    }

    /**
     * Return value of the setting, if it is undefined returns null
     *
     * @param oid setting oid
     *
     * @return value of the specified setting or null, if setting is undefined
     */
    public String getSettingValue(String oid) {
        // A setting that is present but holds a null value also returns null, so null alone cannot
        // tell undefined from empty.
        return settingValues.containsKey(oid) ? settingValues.get(oid).getValue() : null;
    }

    /**
     *
     * @param oid setting oid
     * @param defaultValue function supplying the value for the oid when the setting is undefined
     * @return value of the given setting or specified default value, if the setting is undefined
     */
    public String getSettingValue(String oid, Function<String, String> defaultValue) {
        return settingValues.containsKey(oid) ? settingValues.get(oid).getValue() : defaultValue.apply(oid);
    }

    /**
     * Returns inherited parent value of the given setting, if it is undefined returns null;
     * @param oid setting oid
     * @return inherited parent value of the given setting or null, if setting is undefined
     */
    public String getInheritedValue(String oid) {
        return settingValues.containsKey(oid) ? settingValues.get(oid).getInheritedValue() : null;
    }

    /**
     * Returns true if the given setting is inherited from upper-level policy or if the setting is undefined.
     *
     * @return true if the given setting is inherited from upper-level policy / undefined, otherwise - false.
     */
    public boolean isSettingInherited(String oid) {
        // An undefined setting counts as inherited, so the check is false only for a value held
        // locally.
        return !settingValues.containsKey(oid) || settingValues.get(oid).isInherited();
    }

    public boolean isSettingChanged(String oid) {
        return settingValues.containsKey(oid) && settingValues.get(oid).isChanged();
    }

    /**
     * Returns value of 'Locked down on client' in specified domain, null if the value of 'Locked down on client' is undefined.
     * @return value of 'Locked down on client' in specified domain, null if value is undefined
     */
    public Boolean getLockedOnClient(String oid) {
        return lockedOnClient.containsKey(oid) ? lockedOnClient.get(oid).getValue() : null;
    }

    /**
     * Returns true if the 'Locked down on client' value is not defined or is inherited in the specified domain.
     *
     * @return true if the 'Locked down on client' value is not defined or is inherited in the specified domain.
     */
    public boolean isLockedOnClientInherited(String oid) {
        return !lockedOnClient.containsKey(oid) || lockedOnClient.get(oid).isInherited();
    }

    /**
     * Returns true if 'Locked down on client' value is newly created or changed
     *
     * @return true if 'Locked down on client' value is newly created or changed
     */
    public boolean isLockedOnClientChanged(String oid) {
        return lockedOnClient.containsKey(oid) && lockedOnClient.get(oid).isChanged();
    }

    /**
     * Returns the setting item from the specified domain without copying it, null if the setting is undefined.
     *
     * @return setting item from the specified domain, or null
     */
    public PolicyItem<String> getSettingItem(String oid) {
        return this.settingValues.get(oid);
    }

    public PolicyItem<Boolean> getLockedOnClientItem(String oid) {
        return this.lockedOnClient.get(oid);
    }

    public PolicyItem<SettingNote> getSettingNote(String oid) {
        return this.settingNotes.get(oid);
    }

    public Map<String, List<String>> getTableRows(String oid) {
        return tableRows.get(oid);
    }

    public Set<String> getChangedOids() {
        Set<String> oids = new HashSet<>();
        settingValues.entrySet().stream().filter(entry -> entry.getValue().isChanged()).map(Map.Entry::getKey).forEach(oids::add);
        lockedOnClient.entrySet().stream().filter(entry -> entry.getValue().isChanged()).map(Map.Entry::getKey).forEach(oids::add);
        // Tables join this set when a row was edited in this domain, the same rule as the one
        // used for settings and for hasPolicyChanges.
        rowsChangedOnNodePath.keySet().stream().filter(this::isTableChanged).forEach(oids::add);
        return oids;
    }

    /**
     * Returns the node path where row was overridden for table settings
     *
     * @param oid table setting oid
     * @param rowId table setting row identifier
     * @return node path where row was overridden for table settings or null, if there is no overridden row for given key
     */
    public String getDomainPathFor(String oid, String rowId) {
        return Optional.ofNullable(rowsOverriddenOnNodePath.get(oid))
            .map(rowIdToDomainPath -> rowIdToDomainPath.get(rowId))
            .orElse(null);
    }


    /**
     * Returns the domain id where this row was overridden (added/changed) for table settings. In case of inheritance it will be ancestor domain id
     *
     * @param oid table setting oid
     * @param rowId table setting row identifier
     * @return domain id where this row was overridden (added/changed) for table settings
     * @throws IllegalArgumentException if there are no overridden rows within this policy for given key
     */
    public long getDomainIdFor(String oid, String rowId) {
        String nodePath = getDomainPathFor(oid, rowId);
        if (nodePath != null) {
            // The domain id is taken from the last part of the node path where the row was
            // overridden.
            return NodePathUtils.extractNodeId(nodePath);
        }
        throw new IllegalArgumentException("No node path found for row with id=" + rowId);
    }

    public boolean isTableRowInherited(String oid, String rowId) {
        Map<String, List<String>> tableRows = this.tableRows.get(oid);
        Set<String> inheritedRows = this.inheritedTableRowIds.get(oid);
        // A row counts as inherited when the table is absent, the row is absent, or the row is
        // listed as inherited.
        return tableRows == null || !tableRows.containsKey(rowId)|| (inheritedRows != null && inheritedRows.contains(rowId));
    }

    /**
     * Return true if row was added to the table in current domain
     *
     * @param oid table oid
     * @param rowId rowId
     *
     * @return true if row was added to the table in current domain
     */
    public boolean isTableRowAdded(String oid, String rowId) {
        Set<String> addedRows = addedTableRowIds.get(oid);
        return addedRows != null && addedRows.contains(rowId);
    }

    /**
     * Return true if policy has at least one changed row of the table within current domain
     *
     * @param oid table oid
     *
     * @return true if policy has at least one changed row of the table within current domain.
     */
    public boolean isTableChanged(String oid) {
        Map<String, String> changedRows = rowsChangedOnNodePath.get(oid);
        if (changedRows == null) {
            return false;
        }

        return changedRows.keySet().stream().anyMatch(rowId -> isTableRowChanged(changedRows, rowId));
    }

    /**
     * Return true if row was edited within current domain
     *
     * @param oid table oid
     * @param rowId rowId
     *
     * @return true if row was edited within current domain
     */
    public boolean isTableRowChanged(String oid, String rowId) {
        Map<String, String> changedRows = rowsChangedOnNodePath.get(oid);
        return changedRows != null && isTableRowChanged(changedRows, rowId);
    }

    private boolean isTableRowChanged(Map<String, String> changedRows, String rowId) {
        String nodePath = changedRows.get(rowId);
        // The stored path names the domain that last edited the row; the row counts as changed
        // here only when that id equals this domainId.
        return nodePath != null && // is row generally edited in whole policy stack
                NodePathUtils.extractNodeId(nodePath) == domainId;   // is current domain one of those who edited the row
    }

    /**
     * Return true if policy has at least one changed row of the table on any traversed domain.
     *
     * @param oid table oid
     *
     * @return true if policy has at least one changed row of the table on any traversed domain.
     */
    public boolean isTableChangedAnywhere(String oid) {
        return rowsChangedOnNodePath.containsKey(oid);
    }

    /**
     * Return true if row was added / edited somewhere in the policy stack
     *
     * @param oid table oid
     * @param rowId rowId
     *
     * @return true if row was added / edited somewhere in the policy stack
     */
    public boolean isTableRowChangedAnywhere(String oid, String rowId) {
        Map<String, String> changedRows = rowsChangedOnNodePath.get(oid);
        return changedRows != null && changedRows.containsKey(rowId);
    }

    /**
     * Deserializing the empty instance gives back the shared constant, so comparing it by identity
     * still works.
     */
    private Object readResolve() {
        if (EMPTY_DOMAIN_POLICIES.equals(this)) {
            return EMPTY_DOMAIN_POLICIES;
        }
        return this;
    }

    public Set<String> getSettingsOids() {
        return Stream.of(settingValues.keySet(), lockedOnClient.keySet(), tableRows.keySet(), settingNotes.keySet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public Set<String> getTableOids() {
        return tableRows.keySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DomainPolicies)) return false;
        DomainPolicies that = (DomainPolicies) o;
        return domainId == that.domainId &&
                domainNestingLevel == that.domainNestingLevel &&
                Objects.equals(settingValues, that.settingValues) &&
                Objects.equals(lockedOnClient, that.lockedOnClient) &&
                Objects.equals(settingNotes, that.settingNotes) &&
                Objects.equals(tableRows, that.tableRows) &&
                Objects.equals(inheritedTableRowIds, that.inheritedTableRowIds) &&
                Objects.equals(addedTableRowIds, that.addedTableRowIds) &&
                Objects.equals(rowsChangedOnNodePath, that.rowsChangedOnNodePath) &&
                Objects.equals(rowsOverriddenOnNodePath, that.rowsOverriddenOnNodePath);
    }

    @Override
    public int hashCode() {
        // addedTableRowIds is left out of the hash, which keeps the result consistent with equals,
        // only with more collisions.
        return Objects.hash(domainId, domainNestingLevel, settingValues, lockedOnClient, settingNotes, tableRows, inheritedTableRowIds, rowsChangedOnNodePath, rowsOverriddenOnNodePath);
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    public static class Builder {

        /**
         * -1 means no domain id was set; an empty instance keeps this value.
         */
        private long domainId = -1L;
        private int domainNestingLevel = 0;
        private Map<String, PolicyItem<String>> settingValues = Collections.emptyMap();
        private Map<String, PolicyItem<Boolean>> lockedOnClient = Collections.emptyMap();
        private Map<String, Map<String, List<String>>> tableRows = Collections.emptyMap();
        private Map<String, Set<String>> inheritedTableRowIds = Collections.emptyMap();
        private Map<String, Set<String>> addedTableRowIds = Collections.emptyMap();
        private Map<String, Map<String, String>> rowsChangedOnNodePath = Collections.emptyMap();
        private Map<String, Map<String, String>> rowsOverriddenOnNodePath = Collections.emptyMap();
        private Map<String, PolicyItem<SettingNote>> settingNotes = Collections.emptyMap();

        private Builder() {
        }

        public Builder domainId(long domainId) {
            this.domainId = domainId;
            return this;
        }

        public Builder domainNestingLevel(int domainNestingLevel) {
            this.domainNestingLevel = domainNestingLevel;
            return this;
        }

        public Builder settings(Map<String, PolicyItem<String>> settingValues) {
            this.settingValues = settingValues;
            return this;
        }

        public Builder lockedOnClient(Map<String, PolicyItem<Boolean>> lockedOnClient) {
            this.lockedOnClient = lockedOnClient;
            return this;
        }

        public Builder rowsOverriddenOnNodePath(Map<String, Map<String, String>> rowsOverriddenOnNodePath) {
            this.rowsOverriddenOnNodePath = rowsOverriddenOnNodePath;
            return this;
        }

        /**
         * The five row maps are set together because the row flag lookups use the same table oids
         * as keys across all of them.
         */
        public Builder tableRows(Map<String, Map<String, List<String>>> tableRows, Map<String, Set<String>> inheritedTableRowIds,
            Map<String, Set<String>> addedTableRowIds, Map<String, Map<String, String>> rowsChangedOnNodePath, Map<String, Map<String, String>> rowsOverriddenOnNodePath) {
            this.tableRows = tableRows;
            this.inheritedTableRowIds = inheritedTableRowIds;
            this.addedTableRowIds = addedTableRowIds;
            this.rowsChangedOnNodePath = rowsChangedOnNodePath;
            this.rowsOverriddenOnNodePath = rowsOverriddenOnNodePath;
            return this;
        }

        public Builder settingNotes(Map<String, PolicyItem<SettingNote>> settingNotes) {
            this.settingNotes = settingNotes;
            return this;
        }


        /**
         * @return DomainPolicies based on provided parameters.
         * @throws NullPointerException     if one of the required parameters is missing.
         */
        public DomainPolicies build() {
            return new DomainPolicies(this);
        }

    }

}
