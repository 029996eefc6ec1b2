/*
 * Treats a string setting as in use only when its effective value exactly equals the configured
 * enabling value.
 */
package com.telteno.fspms.statistics.collector.features.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;

import java.util.function.Supplier;

public class SettingEnabledValueResolver extends SettingValueResolver {

    private final String enablingValue;


    public SettingEnabledValueResolver(TreeRepository treeRepository, Supplier<Mibs> mibsSupplier, String settingOid, String enablingValue) {
        super(treeRepository, mibsSupplier, settingOid);
        this.enablingValue = enablingValue;
    }

    @Override
    protected boolean isUsed(String effectivePolicy) {
        // Calling equals on enablingValue means a null effective value simply yields false.
        return enablingValue.equals(effectivePolicy);
    }
}
