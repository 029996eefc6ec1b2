/*
 * Creates the MySQL reg_data table: a primary-key name of up to 255 characters and a TEXT value,
 * with InnoDB and utf8; it fails if the table already exists.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

public class InitializeRegDataMySql extends AbstractJdbcRunnable {
    @Override
    public void run(JdbcOperations jdbcOperations) {
        jdbcOperations.update(
                "CREATE TABLE reg_data (" +
                        "name VARCHAR(255) NOT NULL PRIMARY KEY, " +
                        "value TEXT" +
                        ") ENGINE=InnoDB " +
                        "DEFAULT CHARSET=utf8 DEFAULT COLLATE=utf8_general_ci");
    }
}
