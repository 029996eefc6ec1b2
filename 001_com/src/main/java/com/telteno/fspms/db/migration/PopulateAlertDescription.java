package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Alert descriptions come from the string tables shipped with the server, which the MIB service
 * imports into alert_messages, message and description together, whenever that table is empty.
 * Empties the table, so the next start imports every alert again with its description.
 */
public class PopulateAlertDescription extends AbstractJdbcRunnable {
    @Override
    public void run(JdbcOperations jdbcOperations) {
        // Deletes the rows of every language, not only those lacking a description.
        jdbcOperations.update("DELETE FROM alert_messages");
    }
}
