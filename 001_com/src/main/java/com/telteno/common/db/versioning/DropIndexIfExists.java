/*
 * Drops indexes of a table as an upgrade step: one named index or, with an empty name, the indexes
 * not tied to the primary key or a constraint. findIndexNames picks the names from
 * information_schema, with a query for each database type and case, and run drops each name. When
 * nothing matches, run issues no statement, so a missing index is not an error.
 */
package com.telteno.common.db.versioning;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.db.init.DbType;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Drops an index of a table if it exists. An empty index name stands for the indexes whose names
 * the database generated: every index of the table that is neither the primary key nor part of a
 * constraint is dropped.
 */
public final class DropIndexIfExists extends AbstractJdbcRunnable {
    private final DbType dbType;
    private final String tableName;
    private final String indexName;

    private DropIndexIfExists(final DbType dbType, final String tableName, final String indexName) {
        this.dbType = Objects.requireNonNull(dbType);
        this.tableName = Objects.requireNonNull(tableName);
        // An empty string is allowed and selects the case for unnamed indexes; null is not.
        this.indexName = Objects.requireNonNull(indexName);
    }

    public static DropIndexIfExists dropIndexIfExists(final DbType dbType, final String tableName, final String indexName) {
        return new DropIndexIfExists(dbType, tableName, indexName);
    }

    @Override
    public void run(final JdbcOperations jdbcOperations) {
        for (final String index : findIndexNames(jdbcOperations)) {
            // MySQL drops an index through its table; the other branch names only the index, and
            // IF EXISTS keeps that statement from failing if the index is already gone.
            jdbcOperations.execute(dbType == DbType.MYSQL
                    ? "ALTER TABLE " + tableName + " DROP INDEX " + SqlIdentifiers.quote(dbType, index)
                    : "DROP INDEX IF EXISTS " + SqlIdentifiers.quote(dbType, index));
        }
    }

    private List<String> findIndexNames(final JdbcOperations jdbcOperations) {
        final String table = tableName.toLowerCase(Locale.ROOT);
        // Names are matched in lower case, so "IDX_Code" finds an index stored as "idx_code", and
        // the drop then uses the stored spelling.
        final String index = indexName.toLowerCase(Locale.ROOT);
        if (dbType == DbType.MYSQL) {
            // statistics holds one row per indexed column, so DISTINCT keeps one name per index;
            // PRIMARY and any index named like a constraint of the table, as unique constraints
            // are, are left out.
            return index.isEmpty()
                    ? jdbcOperations.queryForList("SELECT DISTINCT s.index_name FROM information_schema.statistics s"
                            + " WHERE s.table_schema = DATABASE() AND LOWER(s.table_name) = ? AND s.index_name <> 'PRIMARY'"
                            + " AND NOT EXISTS (SELECT 1 FROM information_schema.table_constraints tc WHERE tc.table_schema = s.table_schema"
                            + " AND tc.table_name = s.table_name AND tc.constraint_name = s.index_name)",
                    String.class, table)
                    : jdbcOperations.queryForList("SELECT DISTINCT index_name FROM information_schema.statistics"
                            + " WHERE table_schema = DATABASE() AND LOWER(table_name) = ? AND LOWER(index_name) = ?",
                    String.class, table, index);
        }
        return index.isEmpty()
                ? jdbcOperations.queryForList("SELECT DISTINCT index_name FROM information_schema.indexes"
                        + " WHERE table_schema = SCHEMA() AND LOWER(table_name) = ? AND primary_key = FALSE"
                        + " AND (constraint_name IS NULL OR constraint_name = '')",
                String.class, table)
                : jdbcOperations.queryForList("SELECT DISTINCT index_name FROM information_schema.indexes"
                        + " WHERE table_schema = SCHEMA() AND LOWER(table_name) = ? AND LOWER(index_name) = ?",
                String.class, table, index);
    }

    @Override
    public String toString() {
        // An empty index name prints as the table alone, e.g. DropIndexIfExists(orders).
        return "DropIndexIfExists(" + tableName + (indexName.isEmpty() ? "" : "." + indexName) + ")";
    }
}
