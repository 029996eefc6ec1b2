/*
 * MIB node for a table column: a setting node plus a flag telling whether the column is an index.
 * The flag also takes part in equality and hashing.
 */
package com.telteno.fspms.api.mib;

import com.telteno.fspms.api.policy.ChoiceSource;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.api.policy.PolicySettingType;

import java.util.Objects;

public final class ColumnMibNode extends SettingMibNode {

    private final boolean isIndex;

    public ColumnMibNode(
            String oid, String name,
            PolicyFileSettingType policyFileSettingType, PolicySettingType policySettingType,
            ChoiceSource choiceSource,
            boolean required, PolicySetting defaultPolicy, boolean isIndex) {
        super(oid, name, policyFileSettingType, policySettingType, choiceSource, required, defaultPolicy);
        this.isIndex = isIndex;
    }

    public boolean isIndex() {
        return this.isIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnMibNode)) {
            return false;
        }
        // Defers the shared fields to SettingMibNode, then compares only the index flag.
        if (!super.equals(o)) {
            return false;
        }
        ColumnMibNode that = (ColumnMibNode) o;
        return this.isIndex == that.isIndex;
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with the flag, so nodes that are equal under equals also hash
        // alike.
        return Objects.hash(super.hashCode(), isIndex);
    }
}
