/*
 * Reports push-notification usage as a single policy-based feature under the key
 * fspm.featureUsage.pushNotification, reusing PolicyItemEntry's counting but gated by a system
 * property.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.statistics.collector.features.policy.PolicyBasedFeature;
import com.google.common.collect.ImmutableMap;

import java.util.function.Supplier;

public class PushNotificationItemEntry extends PolicyItemEntry {

    public PushNotificationItemEntry(DbOperations dbOperations,
                                     Policies policies,
                                     TreeRepository treeRepository,
                                     Supplier<Mibs> mibsSupplier) {
        super(dbOperations, policies, ImmutableMap.of(
                "fspm.featureUsage.pushNotification",
                new PolicyBasedFeature(
                        treeRepository,
                        mibsSupplier,
                        "1",
                        "1.3.6.1.4.1.2213.11.1.14.4.12.10")
        ));
    }

    @Override
    protected void processEntries() {
        // Boolean.parseBoolean accepts only "true" in any case, so an unset or other value skips
        // the database work; getItems still resets the host count and emits the item with whatever
        // value the reset feature reports.
        boolean clientNotificationsEnabled = Boolean.parseBoolean(System.getProperty("clientNotificationsEnabled", "false"));
        if (clientNotificationsEnabled) {
            super.processEntries();
        }
    }
}
