/*
 * Detects device control usage only through PolicyBasedFeature, which receives two resolvers built
 * over the same tree repository and MIB supplier. One resolver handles a single setting and the
 * other handles rows of a settings table.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.statistics.collector.features.policy.OverriddenTableRowsResolver;
import com.telteno.fspms.statistics.collector.features.policy.PolicyBasedFeature;
import com.telteno.fspms.statistics.collector.features.policy.SettingEnabledValueResolver;

import java.util.function.Supplier;

public class DeviceControlFeature extends PolicyBasedFeature {

    /**
     * Passed to the setting resolver as its enabled value and also paired with column 0 in the row
     * map.
     */
    public static final String IS_ACTIVE_ENABLED_VALUE = "1";
    public static final String IS_BLOCKED_COLUMN_VALUE = "0";
    /**
     * Column indexes used as keys of the row map passed to OverriddenTableRowsResolver.
     */
    public static final int IS_ACTIVE_COLUMN_NUMBER = 0;
    public static final int IS_BLOCKED_COLUMN_NUMBER = 3;

    public DeviceControlFeature(TreeRepository treeRepository, Supplier<Mibs> mibsSupplier) {
        super(new SettingEnabledValueResolver(
                treeRepository,
                mibsSupplier,
                "1.3.6.1.4.1.2213.65.1.1",
                IS_ACTIVE_ENABLED_VALUE
                ),
                new OverriddenTableRowsResolver(
                        treeRepository,
                        mibsSupplier,
                        "1.3.6.1.4.1.2213.65.1.10.1",
                        FCollections.asMap(
                                FCollections.entry(IS_ACTIVE_COLUMN_NUMBER, IS_ACTIVE_ENABLED_VALUE),
                                FCollections.entry(IS_BLOCKED_COLUMN_NUMBER, IS_BLOCKED_COLUMN_VALUE)
                        )

                )
        );
    }
}
