/*
 * Describes a single settable leaf of the MIB as an immutable node that carries both its
 * policy-file value type and its user-model type, where its choices come from, whether it is
 * required and its default policy. Mibs reads getChoiceSource to find settings whose choices
 * depend on another table. Equality extends the class, OID and name check of MibNode with all of
 * these fields, and hashCode folds in the parent hash so that equal nodes hash alike.
 */
package com.telteno.fspms.api.mib;

import com.telteno.fspms.api.policy.ChoiceSource;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.api.policy.PolicySettingType;

import java.util.Objects;

/**
 * A single setting with its value type in policy files and in the user model, the source of its
 * choices and the policy it has when no domain sets it.
 */
public class SettingMibNode extends MibNode {

    private final PolicyFileSettingType policyFileType;
    private final PolicySettingType type;
    private final ChoiceSource choiceSource;
    private final boolean required;
    private final PolicySetting defaultPolicy;

    public SettingMibNode(String oid, String name,
                          PolicyFileSettingType policyFileSettingType, PolicySettingType policySettingType,
                          ChoiceSource choiceSource, boolean required, PolicySetting defaultPolicy) {
        // The parent constructor rejects a null OID; every other argument is stored as given, null
        // included.
        super(oid, name);
        this.policyFileType = policyFileSettingType;
        this.type = policySettingType;
        this.choiceSource = choiceSource;
        this.required = required;
        this.defaultPolicy = defaultPolicy;
    }

    public PolicyFileSettingType getPolicyFileType() {
        return policyFileType;
    }

    public PolicySettingType getType() {
        return type;
    }

    public ChoiceSource getChoiceSource() {
        return choiceSource;
    }

    public boolean isRequired() {
        return required;
    }

    public PolicySetting getDefaultPolicy() {
        return defaultPolicy;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // This cast cannot fail, because super.equals already returned false unless o has exactly
        // this class.
        SettingMibNode that = (SettingMibNode) o;
        // The enum fields are compared by identity, the others with Objects.equals so that two
        // null values count as equal.
        return required == that.required
                && policyFileType == that.policyFileType
                && type == that.type
                && Objects.equals(choiceSource, that.choiceSource)
                && Objects.equals(defaultPolicy, that.defaultPolicy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), policyFileType, type, choiceSource, required, defaultPolicy);
    }
}
