/*
 * Base for resolvers whose setting is a single string value. The default comes from the default
 * policy of the setting's MIB node, and per-node overrides come straight from this OID's
 * setting-value overrides, so subclasses supply only the isUsed test.
 */
package com.telteno.fspms.statistics.collector.features.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;
import com.telteno.fspms.api.policy.PolicySetting;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

public abstract class SettingValueResolver extends PolicyValueResolver<String> {

    public SettingValueResolver(TreeRepository treeRepository, Supplier<Mibs> mibsSupplier, String settingOid) {
        super(mibsSupplier, treeRepository, settingOid);
    }

    @Override
    protected String initDefaultValue() {
        // If any step is missing, whether the node, its default policy or the policy's value,
        // Optional.map falls through to an empty string.
        return mibsSupplier.get().getOptionalNode(SettingMibNode.class, settingOid, -1)
                .map(SettingMibNode::getDefaultPolicy)
                .map(PolicySetting::getValue)
                .orElse("");
    }

    @Override
    protected Map<Long, String> getOverrides(Map<String, OverriddenLeafSettings> overriddenPolicies) {
        OverriddenLeafSettings leafSettings = overriddenPolicies.get(settingOid);
        // A setting absent from overriddenPolicies has no overrides, so every host gets the
        // default.
        return leafSettings == null ? Collections.emptyMap() : leafSettings.getSettingValueOverrides();
    }

}
