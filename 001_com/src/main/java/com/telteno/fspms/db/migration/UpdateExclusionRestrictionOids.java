/*
 * Moves the restrictions of each old exclusion OID onto the target OID, creating the target's
 * oid_dictionary row if needed; a source OID missing from the dictionary is skipped. Per source,
 * the pairs already restricted on the target are read, source rows are queued as inserts or
 * final-flag updates, both queues are flushed, and then the source rows are deleted.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.AbstractJdbcRunnable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * PopulateRealTimeScanningExclusionsTable merged the excluded objects and DeepGuard applications
 * tables into the realtime scanning exclusions table; moves the restrictions (locks) set on the two
 * old tables to the new one. A domain and user restricted on both keeps one restriction, final if
 * either was.
 */
public class UpdateExclusionRestrictionOids extends AbstractJdbcRunnable {

    private static final String TARGET_OID = "windows.realtime_scanning.exclusions";
    private static final String[] SOURCE_OIDS = {
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.50", // excluded objects
            "1.3.6.1.4.1.2213.53.1.200" // DeepGuard applications
    };

    @Override
    public void run(JdbcOperations jdbcOperations) {
        for (String sourceOid : SOURCE_OIDS) {
            List<Integer> sourceIds = jdbcOperations.queryForList("SELECT id FROM oid_dictionary WHERE oid = ?", Integer.class, sourceOid);
            if (!sourceIds.isEmpty()) {
                moveRestrictions(jdbcOperations, sourceIds.get(0), targetOidId(jdbcOperations));
            }
        }
    }

    private static void moveRestrictions(JdbcOperations jdbcOperations, int sourceOidId, int targetOidId) {
        // Read again for each source, so pairs moved from the first source count as already
        // restricted when the second is processed; each pair is a list of domain id and user id.
        Set<List<Long>> restricted = new HashSet<>(jdbcOperations.query(
                "SELECT domain_id, user_id FROM policy_restrictions WHERE oid_id = ?",
                (rs, i) -> List.of(rs.getLong("domain_id"), rs.getLong("user_id")), targetOidId));
        JdbcBatchUpdater inserts = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations,
                "INSERT INTO policy_restrictions (domain_id, oid_id, user_id, final) VALUES (?, ?, ?, ?)", 10000);
        JdbcBatchUpdater finals = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations,
                "UPDATE policy_restrictions SET final = TRUE WHERE domain_id = ? AND oid_id = ? AND user_id = ?", 10000);
        jdbcOperations.query("SELECT domain_id, user_id, final FROM policy_restrictions WHERE oid_id = ?", rs -> {
            long domainId = rs.getLong("domain_id");
            long userId = rs.getLong("user_id");
            boolean isFinal = rs.getBoolean("final");
            // Example: the target holds (5, 0), not final. A source row (5, 0, final) only queues
            // an update that makes it final. A source row (7, 0, not final) joins the set and is
            // queued as a new non-final insert.
            if (restricted.add(List.of(domainId, userId))) {
                inserts.addArgs(domainId, targetOidId, userId, isFinal);
            } else if (isFinal) {
                finals.addArgs(domainId, targetOidId, userId);
            }
        }, sourceOidId);
        // Inserts are flushed before updates because an update may name a pair that was queued for
        // insert in this same pass, when the source holds that pair twice.
        inserts.batchUpdate();
        finals.batchUpdate();
        // Runs after both flushes, so the source restrictions are removed only once they have been
        // copied to the target.
        jdbcOperations.update("DELETE FROM policy_restrictions WHERE oid_id = ?", sourceOidId);
    }

    private static int targetOidId(JdbcOperations jdbcOperations) {
        List<Integer> ids = jdbcOperations.queryForList("SELECT id FROM oid_dictionary WHERE oid = ?", Integer.class, TARGET_OID);
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        // The id is read back by OID, since the update call returns only a row count.
        jdbcOperations.update("INSERT INTO oid_dictionary (oid) VALUES (?)", TARGET_OID);
        return jdbcOperations.queryForObject("SELECT id FROM oid_dictionary WHERE oid = ?", Integer.class, TARGET_OID);
    }
}
