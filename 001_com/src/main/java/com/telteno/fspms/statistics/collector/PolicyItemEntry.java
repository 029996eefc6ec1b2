/*
 * Turns each policy-based feature into an upstream item by counting recently connected hosts
 * against policy settings. getItems lets processEntries load the overridden settings for every
 * feature's OIDs in one call, hand them to each feature, and then stream host node paths through
 * every feature. Only after that pass is each feature's value read and paired with its map key.
 * The feature map and its features carry state between calls.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.commons.java.upstream.Item;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.statistics.collector.features.ClientFeature;
import com.telteno.fspms.statistics.collector.features.policy.PolicyBasedFeature;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowCallbackHandler;

public class PolicyItemEntry implements ItemEntry {

    private final DbOperations dbOperations;
    private final Policies policies;
    private final Map<String, PolicyBasedFeature> featureMap;

    public PolicyItemEntry(DbOperations dbOperations, Policies policies, Map<String, PolicyBasedFeature> featureMap) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.policies = Objects.requireNonNull(policies);
        this.featureMap = Objects.requireNonNull(featureMap);
    }

    @Override
    public Collection<Item> getItems() {
        // Without this reset, counts from an earlier getItems call would add to the current one.
        featureMap.values().forEach(PolicyBasedFeature::resetHostCount);
        processEntries();
        return featureMap.entrySet()
                .stream()
                .map(entry -> new Item(entry.getKey(), entry.getValue().getValue()))
                .collect(Collectors.toList());
    }

    protected void processEntries() {
        // OIDs from all features are merged into one array so overridden settings are fetched in a
        // single call; duplicates are not removed.
        Map<String, OverriddenLeafSettings> overriddenPolicies = policies.getOverriddenPolicies(
            featureMap.values()
                .stream()
                .flatMap(val -> val.getSettingOids().stream())
                .toArray(String[]::new)
        );

        // Resolvers are initialised before the query, which calls checkNodePath once per row.
        featureMap.values().forEach(f -> f.initResolvers(overriddenPolicies));

        // Only hosts whose last_connection_time is later than now minus
        // ClientFeature.OUTDATED_PERIOD, given in epoch milliseconds, are visited; each node path
        // goes to every feature in turn.
        dbOperations.query(
            "SELECT node_path " +
                "FROM domain_tree host " +
                "JOIN host_connection_info con ON host.id = con.domain_id " +
                "WHERE last_connection_time > ?",
            (RowCallbackHandler) rs -> {
                String nodePath = rs.getString(1);
                featureMap.values().forEach(f -> f.checkNodePath(nodePath));
            },
            Instant.now().minus(ClientFeature.OUTDATED_PERIOD).toEpochMilli()
        );
    }

}
