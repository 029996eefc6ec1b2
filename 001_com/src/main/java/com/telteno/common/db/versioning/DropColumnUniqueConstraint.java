/*
 * Drops, as an upgrade step, each unique constraint of a table whose columns match a given list,
 * after looking up its generated name in information_schema. run asks findConstraintNames for
 * matching names, fails if there are none, and drops every match with a name quoted by
 * SqlIdentifiers. The DbType picks both the query and the statement form, MySQL or the other one.
 */
package com.telteno.common.db.versioning;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.db.init.DbType;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Drops the unique constraint of a table that covers exactly the given columns, in the order the
 * constraint lists them, whatever name the database gave it.
 */
public final class DropColumnUniqueConstraint extends AbstractJdbcRunnable {
    private final DbType dbType;
    private final String tableName;
    private final String[] columnNames;

    private DropColumnUniqueConstraint(final DbType dbType, final String tableName, final String[] columnNames) {
        this.dbType = Objects.requireNonNull(dbType);
        this.tableName = Objects.requireNonNull(tableName);
        // The array is copied so later changes by the caller do not alter the step; a null array
        // throws NullPointerException here.
        this.columnNames = columnNames.clone();
    }

    /**
     * The step fails with IllegalStateException if there is no such constraint.
     */
    public static DropColumnUniqueConstraint dropColumnUniqueConstraint(final DbType dbType, final String tableName, final String[] columnNames) {
        return new DropColumnUniqueConstraint(dbType, tableName, columnNames);
    }

    @Override
    public void run(final JdbcOperations jdbcOperations) {
        final List<String> constraintNames = findConstraintNames(jdbcOperations);
        // Finding no match is always an error here, so a script that expects the constraint stops
        // instead of passing silently.
        if (constraintNames.isEmpty()) {
            throw new IllegalStateException("Cannot find unique constraint of " + tableName + " on " + String.join(", ", columnNames));
        }
        // Every matching name is dropped, not only the first.
        for (final String constraintName : constraintNames) {
            // MySQL keeps a unique constraint as an index of the same name.
            jdbcOperations.execute(dbType == DbType.MYSQL
                    ? "ALTER TABLE " + tableName + " DROP INDEX " + SqlIdentifiers.quote(dbType, constraintName)
                    : "ALTER TABLE " + tableName + " DROP CONSTRAINT " + SqlIdentifiers.quote(dbType, constraintName));
        }
    }

    private List<String> findConstraintNames(final JdbcOperations jdbcOperations) {
        final String table = tableName.toLowerCase(Locale.ROOT);
        // Both sides are compared in lower case, so {"Code", "Owner_Id"} becomes "code,owner_id",
        // with no spaces and in the given order.
        final String columns = String.join(",", columnNames).toLowerCase(Locale.ROOT);
        if (dbType == DbType.MYSQL) {
            // GROUP_CONCAT joins each constraint's columns by ordinal position with ",", so a
            // constraint matches only with these columns in this order; one on (owner_id, code)
            // does not match "code,owner_id".
            return jdbcOperations.queryForList("SELECT tc.constraint_name FROM information_schema.table_constraints tc"
                            + " JOIN information_schema.key_column_usage kcu ON kcu.constraint_schema = tc.constraint_schema"
                            + " AND kcu.table_name = tc.table_name AND kcu.constraint_name = tc.constraint_name"
                            + " WHERE tc.table_schema = DATABASE() AND LOWER(tc.table_name) = ? AND tc.constraint_type = 'UNIQUE'"
                            + " GROUP BY tc.constraint_name"
                            + " HAVING LOWER(GROUP_CONCAT(kcu.column_name ORDER BY kcu.ordinal_position SEPARATOR ',')) = ?",
                    String.class, table, columns);
        }
        // In the other branch, the column list stored with the constraint is compared whole, in
        // lower case, against the joined names.
        return jdbcOperations.queryForList("SELECT constraint_name FROM information_schema.constraints"
                        + " WHERE table_schema = SCHEMA() AND constraint_type = 'UNIQUE'"
                        + " AND LOWER(table_name) = ? AND LOWER(column_list) = ?",
                String.class, table, columns);
    }

    @Override
    public String toString() {
        return "DropColumnUniqueConstraint(" + tableName + "(" + String.join(", ", columnNames) + "))";
    }
}
