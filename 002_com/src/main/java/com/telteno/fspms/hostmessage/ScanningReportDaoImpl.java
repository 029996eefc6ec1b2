/*
 * Stores scanning reports as rows of the reports table. The report's OID is first resolved to a
 * numeric id through the OID dictionary, then one row is inserted and its generated id is
 * returned. The insert operation is built once in the constructor and reused for every call.
 */
package com.telteno.fspms.hostmessage;

import static com.telteno.common.lang.IntegerUtils.asInteger;
import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;

import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;

public class ScanningReportDaoImpl implements ScanningReportDao {
    private final SimpleJdbcInsertOperations insertIntoReportsTable;
    private final OidDictionary oidDictionary;


    @Inject
    public ScanningReportDaoImpl(DbOperations dbOperations, OidDictionary oidDictionary) {
        this.oidDictionary = oidDictionary;
        // usingGeneratedKeyColumns("id") makes executeAndReturnKey return the database-generated
        // id of the new row instead of an update count.
        this.insertIntoReportsTable = dbOperations.createInsert().withTableName("reports").usingGeneratedKeyColumns("id");
    }

    @Override
    public long saveReport(long domainId, ScanningReport report) {
        // The OID goes through the dictionary first because the row stores its numeric id in
        // oid_id, which is read back from the returned map by the same OID string.
        Map<String, Integer> oidToId = oidDictionary.registerNewOids(Collections.singletonList(report.getOid()));
        // Map keys must match the reports column names. Severity is stored as its numeric level,
        // and asInteger and asLong box the values for the numeric columns.
        return insertIntoReportsTable.executeAndReturnKey(asMap(
                entry("domain_id", domainId),
                entry("oid_id", oidToId.get(report.getOid())),
                entry("severity", asInteger(report.getSeverity().getLevel())),
                entry("time", asLong(report.getTime())),
                entry("description", report.getDescription()),
                entry("user_name", report.getUserName()),
                entry("body", report.getBody()),
                entry("encoding", report.getEncoding()),
                entry("ack", report.isAck())
        )).longValue();
    }
}
