/*
 * Treats a string setting as in use whenever its effective value is non-null and differs from the
 * configured disabled value.
 */
package com.telteno.fspms.statistics.collector.features.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;

import java.util.function.Supplier;

public class SettingDisabledValueResolver extends SettingValueResolver {

    private final String disabledValue;

    public SettingDisabledValueResolver(TreeRepository treeRepository, Supplier<Mibs> mibsSupplier, String settingOid, String disabledValue) {
        super(treeRepository, mibsSupplier, settingOid);
        this.disabledValue = disabledValue;
    }

    @Override
    protected boolean isUsed(String effectivePolicy) {
        // A null effective value counts as not used.
        return effectivePolicy != null && !effectivePolicy.equals(disabledValue);
    }
}
