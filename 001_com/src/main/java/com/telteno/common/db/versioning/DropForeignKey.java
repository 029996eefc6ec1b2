/*
 * Drops the foreign key constraints on one table column as an upgrade step, finding their names in
 * information_schema so scripts need not know the generated names. The two factories differ only
 * in mustExist, which decides whether finding nothing fails the step or leaves it doing nothing.
 * run then drops each found name, quoted, as DROP FOREIGN KEY on MySQL and DROP CONSTRAINT
 * otherwise.
 */
package com.telteno.common.db.versioning;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.db.init.DbType;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Drops the foreign key constraint of a table column, whatever name the database gave it.
 */
public final class DropForeignKey extends AbstractJdbcRunnable {
    private final DbType dbType;
    private final String tableName;
    private final String columnName;
    /**
     * True when built by dropForeignKey, false when built by dropForeignKeyIfExist.
     */
    private final boolean mustExist;

    private DropForeignKey(final DbType dbType, final String tableName, final String columnName, final boolean mustExist) {
        this.dbType = Objects.requireNonNull(dbType);
        this.tableName = Objects.requireNonNull(tableName);
        this.columnName = Objects.requireNonNull(columnName);
        this.mustExist = mustExist;
    }

    /**
     * The step fails with IllegalStateException if the column has no foreign key.
     */
    public static DropForeignKey dropForeignKey(final DbType dbType, final String tableName, final String columnName) {
        return new DropForeignKey(dbType, tableName, columnName, true);
    }

    /**
     * The step does nothing if the column has no foreign key.
     */
    public static DropForeignKey dropForeignKeyIfExist(final DbType dbType, final String tableName, final String columnName) {
        return new DropForeignKey(dbType, tableName, columnName, false);
    }

    @Override
    public void run(final JdbcOperations jdbcOperations) {
        final List<String> constraintNames = findConstraintNames(jdbcOperations);
        if (constraintNames.isEmpty()) {
            if (mustExist) {
                throw new IllegalStateException("Cannot find foreign key of " + tableName + "." + columnName);
            }
            // With mustExist off, a missing key is not an error, so the step can run on databases
            // that never had the key.
            return;
        }
        for (final String constraintName : constraintNames) {
            jdbcOperations.execute(dbType == DbType.MYSQL
                    ? "ALTER TABLE " + tableName + " DROP FOREIGN KEY " + SqlIdentifiers.quote(dbType, constraintName)
                    : "ALTER TABLE " + tableName + " DROP CONSTRAINT " + SqlIdentifiers.quote(dbType, constraintName));
        }
    }

    private List<String> findConstraintNames(final JdbcOperations jdbcOperations) {
        final String table = tableName.toLowerCase(Locale.ROOT);
        final String column = columnName.toLowerCase(Locale.ROOT);
        if (dbType == DbType.MYSQL) {
            // referenced_table_name IS NOT NULL keeps only foreign key rows, leaving out primary
            // and unique keys listed in the same view; here any foreign key that includes the
            // column matches, even one spanning several columns, and DISTINCT lists each name
            // once.
            return jdbcOperations.queryForList("SELECT DISTINCT constraint_name FROM information_schema.key_column_usage"
                            + " WHERE table_schema = DATABASE() AND LOWER(table_name) = ? AND LOWER(column_name) = ?"
                            + " AND referenced_table_name IS NOT NULL",
                    String.class, table, column);
        }
        // Here the whole column list must equal the one column, so a key over several columns is
        // not matched.
        return jdbcOperations.queryForList("SELECT constraint_name FROM information_schema.constraints"
                        + " WHERE table_schema = SCHEMA() AND constraint_type = 'REFERENTIAL'"
                        + " AND LOWER(table_name) = ? AND LOWER(column_list) = ?",
                String.class, table, column);
    }

    @Override
    public String toString() {
        return "DropForeignKey(" + tableName + "." + columnName + ")";
    }
}
