/*
 * Extends Spring's SimpleJdbcOperations with helpers the database classes here rely on. These
 * cover table and column checks, access to transaction operations in the current or a separate
 * transaction, inserts that return generated keys, queries that lock rows, PMS property reads and
 * writes, domain node paths, and a host check by ID.
 */
package com.telteno.fspms.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.jdbc.core.simple.SimpleJdbcOperations;
import org.springframework.transaction.support.TransactionOperations;

public interface DbOperations extends SimpleJdbcOperations {

    boolean isTableEmpty(String tableName);

    boolean tableColumnExists(String tableName, String columnName);

    public TransactionOperations getTransactionOperations();

    public TransactionOperations getTransactionOperationsInSeparateTransaction();

    public SimpleJdbcInsertOperations createInsert();

    public void queryForUpdate(String sql, RowCallbackHandler rowHandler, Object... args);

    /**
     * Returns the generated key as a long; DbOidDictionary narrows it to int.
     */
    public long insert(String sql, Object... args);

    public Number getGeneratedKey(PreparedStatement ps) throws SQLException;

    <T> void getArgumentsForNonEffectiveUpdates(Collection<? super T> out, int[] updateCounts, List<Object[]> argsList, int offset, Class<T> firstArgumentType);

    /**
     * FspmsDbImpl uses this to pass several SQL parameters to update as one array argument.
     */
    public Object[] asArrayArgument(Object... args);

    String getPmsProperty(String key);

    <T> T getPmsProperty(String key, Class<T> clazz);

    void updatePmsProperties(Map<String, ?> properties);

    Map<Long, String> getDomainNodePaths(Set<Long> domainIds, boolean ignoreMissingRoot);

    boolean queryIsHost(long id);
    
}
