/*
 * Counts hosts connected within OUTDATED_PERIOD whose status value for the configured OID is a
 * numeric timestamp newer than the same cutoff.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import java.time.Instant;

public class StatusRecentUsageBasedFeature extends StatusBasedFeature {

    public StatusRecentUsageBasedFeature(DbOperations dbOperations, OidRepository oidRepository,
            String statusValueOid) {
        super(dbOperations, oidRepository, statusValueOid);
    }

    @Override
    public int getUsingHostsCount() {
        // One cutoff serves both tests: the connection time is compared in milliseconds and the
        // status value in seconds.
        Instant outdated = Instant.now().minus(OUTDATED_PERIOD);
        // The status value is a numeric timestamp in seconds; only recent ones count as usage
        return dbOperations.queryForObject(
                "SELECT COUNT(1) FROM status s JOIN host_connection_info c ON c.domain_id = s.domain_id WHERE s.oid_id = ? AND c.last_connection_time > ? AND ((s.value REGEXP ?) AND s.value > ?)",
                Integer.class,
                oidDictionary.getKey(statusValueOid), outdated.toEpochMilli(), "^[0-9]{1,18}$",
                outdated.getEpochSecond());
    }

}
