package com.telteno.fspms.api.policy;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Wrapper for effective policies to keep change flags for whole pack
 */
public final class EffectiveDomainPolicies implements Serializable{

    private static final long serialVersionUID = 5668555450604719827L;
    private final boolean changed;
    private final Map<String, PolicySetting> settings;
    private final Map<String, PolicyTable> tables;
    
    private EffectiveDomainPolicies(Builder builder) {
        changed = builder.changed;
        // The maps are taken from the builder without copying, so using the builder after build()
        // also changes the built object.
        settings = builder.settings;
        tables = builder.tables;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Returns setting info from the effective value for this setting if it exists in structure, null otherwise.
     *
     * @param oid setting oid
     * @return setting info from the effective value for this setting if it exists in structure, null otherwise.
     */
    public PolicySetting getSetting(String oid) {
        return settings.get(oid);
    }

    /**
     * Returns table info from the effective value for this setting if it exists in structure, null otherwise.
     *
     * @param oid setting oid
     * @return table info from the effective value for this setting if it exists in structure, null otherwise.
     */
    public PolicyTable getTable(String oid) {
        return tables.get(oid);
    }
    
    public Collection<PolicySetting> getSettings() {
        return settings.values();
    }
    
    public Collection<PolicyTable> getTables() {
        return tables.values();
    }



    public static final class Builder {

        public static Builder effectiveDomainPolicies() {
            return new Builder();
        }

        private boolean changed = false;
        /**
         * LinkedHashMap keeps insertion order, so getSettings and getTables return items in the
         * order they were added.
         */
        private final Map<String, PolicySetting> settings = new LinkedHashMap<>();
        private final Map<String, PolicyTable> tables = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder setting(PolicySetting setting) {
            // A second item with the same oid replaces the first, but a changed flag that is
            // already set stays set.
            this.settings.put(setting.getOid(), setting);
            if (setting.isChanged() || setting.isLockedOnClientChanged()) {
                changed = true;
            }
            return this;
        }

        public Builder table(PolicyTable table) {
            this.tables.put(table.getOid(), table);
            if (table.isChanged() || table.isLockedOnClientChanged()) {
                changed = true;
            }
            return this;
        }

        public PolicyTable getTable(String oid) {
            return tables.get(oid);
        }

        /**
         * @return EffectiveDomainPolicies based on provided parameters.
         */
        public EffectiveDomainPolicies build() {
            return new EffectiveDomainPolicies(this);
        }
    }

}
