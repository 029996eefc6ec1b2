/*
 * Extends JdbcTemplate over one DataSource and adds the DbOperations helpers: keyed inserts,
 * schema probes, property reads and upserts on system_config and reg_data, and a host check on
 * domain_tree. Plain queries run through the inherited template, and named-parameter queries run
 * through a per-thread NamedParameterJdbcTemplate. Transactional work goes through one of two
 * TransactionOperations chosen at construction: updatePmsProperties uses the default one, and
 * runInNewTx uses the second. The DbType passed to the constructor alters behaviour only in
 * checkpointSync.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.init.DbType;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

public class FspmsDbTemplate extends JdbcTemplate implements DbOperations {

    /**
     * Rows the driver is asked to fetch per round trip for statements run by this template.
     */
    public static final int STATEMENT_FETCH_SIZE = 1_000;
    private final static Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DataSource dataSource;
    // one NamedParameterJdbcTemplate instance per thread
    private final ThreadLocal<NamedParameterJdbcOperations> namedParameterJdbcOperations;

    private final TransactionOperations runInTx;
    private final TransactionOperations runInNewTx;
    private final DbType dbType;

    /**
     * Builds a TransactionTemplate over a DataSourceTransactionManager on the same DataSource, so
     * transactions and queries share connections.
     */
    public FspmsDbTemplate(DbType dbType, DataSource dataSource) {
        this(dbType, dataSource, new TransactionTemplate(new DataSourceTransactionManager(dataSource)));
    }

    /**
     * Both transaction slots get the same object here, so runInNewTx behaves like the default
     * operations unless a distinct one is supplied.
     */
    public FspmsDbTemplate(DbType dbType, DataSource dataSource, TransactionOperations transactionOperations) {
        this(dbType, dataSource, transactionOperations, transactionOperations);
    }

    public FspmsDbTemplate(DbType dbType, DataSource dataSource, TransactionOperations transactionOperations, TransactionOperations newTransactionOperations) {
        super(dataSource);
        this.dbType = dbType;
        this.dataSource = dataSource;
        // The template for a thread is created lazily on its first get call and reused by that
        // thread afterwards.
        namedParameterJdbcOperations = ThreadLocal.withInitial(() -> new NamedParameterJdbcTemplate(dataSource));
        runInTx = Objects.requireNonNull(transactionOperations);
        runInNewTx = Objects.requireNonNull(newTransactionOperations);
        setFetchSize(STATEMENT_FETCH_SIZE);
    }

    @Override
    public TransactionOperations getTransactionOperations() {
        return runInTx;
    }

    @Override
    public <T> T runInNewTx(TransactionCallback<T> cb) {
        return runInNewTx.execute(cb);
    }

    @Override
    public SimpleJdbcInsertOperations createInsert() {
        return new SimpleJdbcInsert(dataSource);
    }

    @Override
    public long insert(String sql, Object... arguments) {
        // Every parameter is typed TYPE_UNKNOWN, which leaves the JDBC type of each argument to be
        // inferred from its value.
        int[] types = new int[arguments.length];
        Arrays.fill(types, SqlTypeValue.TYPE_UNKNOWN);
        PreparedStatementCreatorFactory factory = new PreparedStatementCreatorFactory(sql, types);
        factory.setReturnGeneratedKeys(true);
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        update(factory.newPreparedStatementCreator(arguments), keyHolder);
        // If the statement produced no generated key, the method returns -1 instead of a number.
        Number key = keyHolder.getKey();
        if (key != null)
            return key.longValue();
        else
            return -1;
    }

    @Override
    public boolean isTableEmpty(String tableName) {
        return JdbcUtils.queryForInt(this, "SELECT COUNT(*) FROM " + tableName) == 0;
    }

    @Override
    public boolean tableColumnExists(String tableName, String columnName) {
        // The arguments are compared with lowercased catalog names, so they must be given in lower
        // case to match. The result is true only when exactly one column row matches.
        return JdbcUtils.queryForInt(this,
                "SELECT COUNT(*) FROM information_schema.columns WHERE LOWER (table_name) = ? AND LOWER (column_name) = ?",
                tableName, columnName) == 1;
    }

    @Override
    public NamedParameterJdbcOperations getNamedParameterJdbcOperations() {
        return namedParameterJdbcOperations.get();
    }

    public String getPmsProperty(String propertyName) {
        return getPmsProperty(propertyName, String.class);
    }

    /**
     * Reads reg_data rather than system_config and returns null when no row has that name.
     */
    @Override
    public String getRegDataProperty(String propertyName) {
        try {
            return queryForObject("SELECT value FROM reg_data WHERE name=?", String.class, propertyName);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    public <T> T getPmsProperty(String propertyName, Class<T> requiredType) {
        return getPmsProperty(propertyName, requiredType, null);
    }

    /**
     * Reads from system_config. A missing row returns defaultValue, and the two-argument overload
     * passes null as that default.
     */
    public <T> T getPmsProperty(String propertyName, Class<T> requiredType, T defaultValue) {
        try {
            return queryForObject("SELECT value FROM system_config WHERE name=?", requiredType, propertyName);
        } catch (EmptyResultDataAccessException e) {
            return defaultValue;
        }
    }

    @Override
    public void updatePmsProperties(Map<String, ?> nameToValue) {
        getTransactionOperations().execute(new LoggingTransactionCallback(logger, "updating PMS properties", new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // Each entry becomes {value, name}, matching the parameter order of both the
                // UPDATE and the INSERT. A null key throws before any statement runs.
                List<Object[]> updateBatchArgs = new ArrayList<>(nameToValue.size());
                for (Map.Entry<String, ?> entry : nameToValue.entrySet()) {
                    String name = Objects.requireNonNull(entry.getKey());
                    updateBatchArgs.add(new Object[]{ObjectUtils.toStringIfNotNull(entry.getValue()), name});
                }
                int[] updateCounts = batchUpdate("UPDATE system_config SET value=? WHERE name=?", updateBatchArgs);
                List<Object[]> insertBatchArgs = new ArrayList<>(nameToValue.size());
                // The update count decides each entry: 0 means no such row, so the entry is queued
                // for insert; 1 is a normal update; any other count throws and stops the callback
                // before the insert batch. For example, with {a, b} where only a exists, the
                // counts are [1, 0] and only b is inserted.
                for (int i = 0; i < updateCounts.length; i++) {
                    switch (updateCounts[i]) {
                        case 0:
                            insertBatchArgs.add(updateBatchArgs.get(i));
                            break;
                        case 1:
                            break;
                        default:
                            throw new RuntimeException("Metainfo property update affected " + updateCounts[i] + " rows");
                    }
                }
                batchUpdate("INSERT INTO system_config (value, name) VALUES (?, ?);", insertBatchArgs);
            }
        }));
    }

    @Override
    public <T> void getArgumentsForNonEffectiveUpdates(Collection<? super T> arguments, int[] updateCounts, List<Object[]> allArguments, int argumentIndex, Class<T> argumentClass) {
        // Collects one argument from each batch row whose update changed nothing. For example,
        // counts [1, 0, 0] with argumentIndex 1 add allArguments.get(1)[1] and
        // allArguments.get(2)[1], each cast to argumentClass.
        for (int i = 0; i < updateCounts.length; i++) {
            if (updateCounts[i] == 0) {
                arguments.add(argumentClass.cast(allArguments.get(i)[argumentIndex]));
            }
        }
    }

    @Override public boolean queryIsHost(long domainId) {
        try {
            // The database evaluates the comparison. Boolean.TRUE.equals maps a null result to
            // false, and a missing row becomes an IllegalArgumentException.
            return Boolean.TRUE.equals(queryForObject(
                    "SELECT node_type = 'HOST' FROM domain_tree WHERE id = ?",
                    Boolean.class,
                    domainId
            ));
        } catch (EmptyResultDataAccessException e) {
            throw new IllegalArgumentException("Cannot find domain with id: " + domainId);
        }
    }

    @Override
    public void checkpointSync() {
        // Only H2 gets the CHECKPOINT SYNC statement; for any other DbType the call does nothing.
        if (dbType.equals(DbType.H2))
            update("CHECKPOINT SYNC");
    }

    /**
     * Returns single row of the query result or executes the supplier to generate an exception if there is no rows
     */
    @Override
    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper, Supplier<RuntimeException> notFoundException) throws DataAccessException {
        // Only the empty-result case is replaced by the supplied exception; other data access
        // errors from the query still propagate.
        try {
            return queryForObject(sql, args, rowMapper);
        } catch (EmptyResultDataAccessException e) {
            throw notFoundException.get();
        }
    }

    @Override
    public DbType getDbType() {
        return dbType;
    }
}
