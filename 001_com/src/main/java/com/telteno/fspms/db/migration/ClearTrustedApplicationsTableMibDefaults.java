/*
 * Removes the rows of one policy table, found by a fixed OID, whose JSON value list contains
 * ":program_files" or ":system_apps". The OID's dictionary id is fetched first and every row of
 * that table is scanned. Matching row ids are queued as deletes and the batch runs at the end.
 * Nothing happens when the OID is absent.
 */
package com.telteno.fspms.db.migration;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.json.util.JsonUtils;

import java.util.List;

import org.springframework.jdbc.core.JdbcOperations;

public class ClearTrustedApplicationsTableMibDefaults extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {
        // The extractor reads at most the first row and yields null when there is none.
        Long oidId = jdbcOperations.query(
            "SELECT id FROM oid_dictionary WHERE oid=?",
            rs -> rs.next() ? rs.getLong("id") : null,
            "1.3.6.1.4.1.2213.53.1.400.10.200.30");

        if (oidId == null) {
            return;
        }

        JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(
            jdbcOperations,
            "DELETE FROM policy_table_rows WHERE id=?",
            10000);

        jdbcOperations.query(
            "SELECT id, row_values FROM policy_table_rows WHERE oid_id=?",
            rs -> {
                String rowValues = rs.getString("row_values");
                if (isMibDefaultValue(rowValues)) {
                    long id = rs.getLong("id");
                    updater.addArgs(id);
                }
            },
            oidId
        );

        updater.batchUpdate();
    }

    /**
     * A row matches when any parsed value equals either marker exactly; a parse or mapping failure
     * aborts the migration with an unchecked exception.
     */
    private boolean isMibDefaultValue(String rowValues) {
        try {
            List<String> columns = JsonUtils.fromJsonToListOfStrings(rowValues);

            return columns.contains(":program_files") || columns.contains(":system_apps");
        } catch (JsonParseException | JsonMappingException e) {
            throw new RuntimeException(e);
        }
    }

}
