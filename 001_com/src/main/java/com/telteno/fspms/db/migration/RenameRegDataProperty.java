package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * The customer id copied into reg_data by MigrateRegData is the customer number the registration
 * code reads; renames the row accordingly.
 */
public class RenameRegDataProperty extends AbstractJdbcRunnable {
    @Override
    public void run(JdbcOperations jdbcOperations) {
        // Only rows with the old name change, so a rerun updates nothing.
        jdbcOperations.update("UPDATE reg_data SET name = 'fspms.customer.number' WHERE name = 'fspms.customer.id'");
    }
}
