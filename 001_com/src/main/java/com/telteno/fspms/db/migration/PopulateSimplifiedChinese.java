package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * The Simplified Chinese alert texts are string tables shipped with the server; the MIB service
 * imports all string tables into alert_messages whenever that table is empty. Empties the table,
 * so the next start imports the messages of every language, Simplified Chinese included.
 */
public class PopulateSimplifiedChinese extends AbstractJdbcRunnable {
    @Override
    public void run(JdbcOperations jdbcOperations) {
        // The same statement as PopulateAlertDescription; running both still leaves one empty
        // table to re-import.
        jdbcOperations.update("DELETE FROM alert_messages");
    }
}
