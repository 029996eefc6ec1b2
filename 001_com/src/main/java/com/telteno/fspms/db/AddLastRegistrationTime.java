/*
 * Inserts one reg_data row named fspms.last.registration.time with the value '0' when run against
 * a JdbcOperations.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

public class AddLastRegistrationTime extends AbstractJdbcRunnable {
    @Override
    public void run(JdbcOperations operations) {
        operations.update("INSERT INTO reg_data (name, value) VALUES ('fspms.last.registration.time', '0')");
    }
}
