package com.telteno.fspms.db;

import com.telteno.common.db.init.DbType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Interface describing additional operations that go beyond the {@link JdbcOperations}
 */
public interface DbOperations extends JdbcOperations {

    /**
     * Counts every row of the table; the name is concatenated into the SQL, so it must be a known
     * table name, not input.
     */
    boolean isTableEmpty(String tableName);

    /**
     * True only when exactly one matching column is found; names are compared against lowercased
     * schema names, so pass them lowercase.
     */
    boolean tableColumnExists(String tableName, String columnName);

    /**
     * Each calling thread gets its own instance.
     */
    NamedParameterJdbcOperations getNamedParameterJdbcOperations();

    /**
     * Returns a default {@link TransactionOperations} which should be used to run transactions
     *
     * @return transaction operations
     */
    TransactionOperations getTransactionOperations();

    /**
     * Executes the callback using the transaction operations dedicated to new transactions.
     */
    <T> T runInNewTx(TransactionCallback<T> cb);

    /**
     * Returns a new insert object on every call; configure it per use.
     */
    SimpleJdbcInsertOperations createInsert();

    /**
     * Executes SQL insert query passed as sql variable with arguments passed as additional parameters.
     * @return generated key of inserted row, or -1 if no key was generated.
     */
    long insert(String sql, Object... arguments);

    <T> void getArgumentsForNonEffectiveUpdates(Collection<? super T> arguments, int[] updateCounts, List<Object[]> allArguments, int argumentIndex, Class<T> argumentClass);

    /**
     * Reads from system_config; returns null when the property row is missing.
     */
    String getPmsProperty(String propertyName);

    /**
     * Reads from reg_data; returns null when no row has that name.
     */
    String getRegDataProperty(String propertyName);

    <T> T getPmsProperty(String propertyName, Class<T> requiredType);

    <T> T getPmsProperty(String propertyName, Class<T> requiredType, T defaultTypedValue);

    /**
     * Updates existing properties and inserts missing ones in one transaction; a name matching
     * several rows fails the whole call.
     */
    void updatePmsProperties(Map<String, ?> nameToValue);

    /**
     * Throws IllegalArgumentException when no domain has this id; otherwise true only for HOST
     * nodes.
     */
    boolean queryIsHost(long domainId);

    /**
     * Only has an effect on H2 databases.
     */
    void checkpointSync();

    /**
     * Returns single row of the query result or executes the supplier to generate an exception if there is no rows
     */
    <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper, Supplier<RuntimeException> notFoundException) throws DataAccessException;

    DbType getDbType();
}
