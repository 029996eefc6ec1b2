/*
 * Creates the H2 reg_data table of string name/value pairs keyed by name; with no IF NOT EXISTS,
 * it fails if the table exists.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

public class InitializeRegData extends AbstractJdbcRunnable {
    @Override
    public void run(JdbcOperations jdbcOperations) {
        jdbcOperations.update("CREATE TABLE reg_data (name VARCHAR NOT NULL PRIMARY KEY, value VARCHAR) HIDDEN");
    }
}
