/*
 * Counts hosts connected within OUTDATED_PERIOD whose status value for the configured OID equals
 * one of the enabling values given at construction.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

public class StatusValueBasedFeature extends StatusBasedFeature {

    private final List<String> enablingStatusValues;

    public StatusValueBasedFeature(DbOperations dbOperations, OidRepository oidRepository,
            String statusValueOid, String... enablingStatusValues) {
        super(dbOperations, oidRepository, statusValueOid);
        // At least one enabling value is required, so the IN list in the query is never empty.
        AssertUtils.checkParamIsNotEmpty(enablingStatusValues);
        // Arrays.asList is backed by its array, so cloning the varargs array keeps later changes
        // to the caller's array out of the list.
        this.enablingStatusValues = Arrays.asList(enablingStatusValues.clone());
    }

    @Override
    public int getUsingHostsCount() {
        // The named-parameter template expands the list into one placeholder per value; for
        // example, the values "1" and "2" become IN (?, ?).
        return JdbcUtils.queryForInt(
                dbOperations.getNamedParameterJdbcOperations(),
                "SELECT COUNT(1) FROM status s JOIN host_connection_info c ON c.domain_id = s.domain_id WHERE s.oid_id = :oid_id AND s.value IN (:enablingValues) AND c.last_connection_time > :disconnectedTime",
                FCollections.asMap(
                        FCollections.entry("oid_id", oidDictionary.getKey(statusValueOid)),
                        FCollections.entry("enablingValues", enablingStatusValues),
                        FCollections.entry("disconnectedTime", Instant.now().minus(OUTDATED_PERIOD).toEpochMilli())
                ));
    }

}
