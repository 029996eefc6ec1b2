/*
 * Copies applications into a deduplicated application_dictionary and a new_applications link
 * table. Each applications row is looked up by digest in an in-memory map. The first time a digest
 * appears, it gets an id from the application_id sequence and a dictionary insert is queued. Every
 * row queues a domain-to-application link, and both inserts use batches of 1000.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.batch.SimpleJdbcBatchUpdater;
import com.telteno.common.db.batch.SplittingJdbcBatchUpdater;
import com.telteno.common.db.init.AbstractJdbcRunnable;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcOperations;

public class FillNewApplications extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {
        final JdbcBatchUpdater dictionaryUpdater = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations,
                "INSERT INTO application_dictionary (id, digest, exe_name, version, publisher, description) VALUES (?, ?, ?, ?, ?, ?)",
                1000);
        // Overriding doBatchUpdate flushes queued dictionary rows before each batch of links, so
        // every id a link refers to is already inserted; the final batchUpdate therefore flushes
        // both.
        JdbcBatchUpdater applicationsUpdater = new SplittingJdbcBatchUpdater(new SimpleJdbcBatchUpdater(jdbcOperations,
                "INSERT INTO new_applications (domain_id, application_id) VALUES (?, ?)",
                1000), 1000) {
            @Override
            protected void doBatchUpdate() {
                dictionaryUpdater.batchUpdate();
                super.doBatchUpdate();
            }
        };
        Map<String, Long> digestToIdMap = new HashMap<>();

        jdbcOperations.query(
            "SELECT domain_id, digest, exe_name, version, publisher, description FROM applications",
            rs -> {
                String digest = rs.getString(2);
                Long id = digestToIdMap.get(digest);
                if (id == null) {
                    // One NEXTVAL query per distinct digest; repeated digests reuse the cached id.
                    id = nextApplicationId(jdbcOperations);
                    digestToIdMap.put(digest, id);
                    dictionaryUpdater.addArgs(id, digest, rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6));
                }
                applicationsUpdater.addArgs(rs.getLong(1), id);
            });

        applicationsUpdater.batchUpdate();
    }

    private long nextApplicationId(JdbcOperations jdbcOperations) {
        return jdbcOperations.queryForObject("SELECT NEXTVAL(?)", Long.class, "application_id");
    }

}
