/*
 * A JDBC helper built on Spring's SimpleJdbcTemplate for one DataSource. It pairs that DataSource
 * with two transaction templates: one joins the current transaction, the other always opens a new
 * one. It runs generated-key inserts, and queries whose rows the caller may update in place. It
 * also reads and upserts rows of the pms_properties table, maps domain ids to their domain_tree
 * node paths, and turns batch update counts into the arguments of rows that did not match.
 */
package com.telteno.fspms.db;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

public class FspmsDbTemplate extends SimpleJdbcTemplate implements DbOperations{
	private static final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	private final DataSource dataSource;
	private final TransactionOperations transactionOperations;
	private final TransactionOperations transactionOperationsInSeparateTransaction;

	public FspmsDbTemplate(final DataSource dataSource) {
		// Builds a DataSourceTransactionManager over the same DataSource, so the transactions and
		// the JDBC calls share one connection source.
		this(dataSource, new DataSourceTransactionManager(dataSource));
	}

	public FspmsDbTemplate(
	                final DataSource dataSource,
	                final PlatformTransactionManager txManager) {
		// Both templates share txManager; only the second is switched to REQUIRES_NEW below. The
		// cast below is valid because this call passes TransactionTemplate instances.
		this(dataSource,
		                new TransactionTemplate(txManager),
		                new TransactionTemplate(txManager));
		// set propagation mode to always start new transaction
		((TransactionTemplate) transactionOperationsInSeparateTransaction).setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
	}

	public FspmsDbTemplate(
	                final DataSource dataSource,
	                final TransactionOperations transactionOperations,
	                final TransactionOperations transactionOperationsInSeparateTransaction) {
		super(dataSource);

		AssertUtils.checkParamIsNotNull(transactionOperations);
		AssertUtils.checkParamIsNotNull(transactionOperationsInSeparateTransaction);

		this.dataSource = dataSource;
		this.transactionOperations = transactionOperations;
		this.transactionOperationsInSeparateTransaction = transactionOperationsInSeparateTransaction;
	}

	@Override
    public TransactionOperations getTransactionOperations() {
		return transactionOperations;
	}

	/**
	 * Returns TransactionTemplate, which starts a new transaction regardless of current one.
	 * SHOULD BE USED WITH CAUTION, only if it is clear how JDBC transactions work.
	 * If in doubt - use {@link #getTransactionOperations()}.
	 *
	 * @return TransactionOperations to ALWAYS start new transaction
	 */
	@Override
    public TransactionOperations getTransactionOperationsInSeparateTransaction() {
		return transactionOperationsInSeparateTransaction;
	}

	@Override
	public SimpleJdbcInsertOperations createInsert() {
	   return new SimpleJdbcInsert(dataSource);
	}

	@Override
    public void queryForUpdate(final String sql, final RowCallbackHandler rowCallbackHandler, final Object... args) {

		// Each argument gets TYPE_UNKNOWN, so Spring picks the SQL type from the Java value; the
		// array length must equal args.length.
		final int[] types = new int[args.length];
		Arrays.fill(types, SqlTypeValue.TYPE_UNKNOWN);
		final PreparedStatementCreatorFactory factory = new PreparedStatementCreatorFactory(sql, types);
		// Makes the statement return an updatable ResultSet, so rowCallbackHandler can change rows
		// through the ResultSet it is given.
		factory.setUpdatableResults(true);

		final PreparedStatementCreator statementCreator = factory.newPreparedStatementCreator(args);
		final UpdatableResultCallbackHandlerResultSetExtractor extractor = new UpdatableResultCallbackHandlerResultSetExtractor(statementCreator,
		                rowCallbackHandler);

		// The extractor is passed both as creator and as extractor. It can then keep the statement
		// it created and hand that statement to postProcessResultSet after the rows are read.
		getJdbcOperations().query(extractor, extractor);
	}

	@Override
    public long insert(final String sql, final Object... args) {
		final int[] types = new int[args.length];
		Arrays.fill(types, SqlTypeValue.TYPE_UNKNOWN);
		final PreparedStatementCreatorFactory factory = new PreparedStatementCreatorFactory(sql, types);
		factory.setReturnGeneratedKeys(true);
		final GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
		// The statement is prepared to return generated keys, so keyHolder is filled from the
		// driver once the insert has run.
		getJdbcOperations().update(factory.newPreparedStatementCreator(args), keyHolder);
		final Number key = keyHolder.getKey();
		// -1 is returned when the driver reports no key, for example when the table has no
		// generated column.
		return key != null ? key.longValue() : -1;
	}

	@Override
	public Number getGeneratedKey(final PreparedStatement statement) throws SQLException {
		ResultSet generatedKeys = null;
		try {
			// Reads column 1 of the first generated-keys row; the ResultSet is closed in finally
			// whether the read succeeds or throws.
			generatedKeys = statement.getGeneratedKeys();
			generatedKeys.next();
			return (Number) generatedKeys.getObject(1);
		} finally {
			JdbcUtils.closeResultSet(generatedKeys);
		}
	}

	@Override
    public boolean isTableEmpty(final String tableName) {
		// The table name is joined into the SQL text because identifiers cannot be bound as ?
		// parameters.
		return queryForInt("SELECT COUNT(*) FROM " + tableName) == 0;
	}

	@Override
    public boolean tableColumnExists(final String tableName, final String columnName) {
		// Only the stored names are lower-cased, so callers must pass lower-case names. A count of
		// exactly 1 is required: if the same table and column appear in two schemas, the count is
		// 2 and the result is false.
		return queryForInt("SELECT COUNT(*) FROM information_schema.columns WHERE LOWER (table_name) = ? AND LOWER (column_name) = ?",
		                tableName, columnName) == 1;
	}

	/**
	 * Returns a property stored in pms_properties table
	 *
	 * @param propertyName
	 *            name of the property
	 * @return property value
	 */
	@Override
    public String getPmsProperty(final String propertyName) {
		return getPmsProperty(propertyName, String.class);
	}


	@Override
    public <T> T getPmsProperty(final String propertyName, final Class<T> requiredType) {
		try {
			// A missing name gives EmptyResultDataAccessException, which becomes null; an existing
			// row whose value is NULL also yields null.
			return queryForObject("SELECT value FROM pms_properties WHERE name=?", requiredType, propertyName);
		} catch (final EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
    public void updatePmsProperties(final Map<String, ?> nameToValue) {
		getTransactionOperations().execute(
		                new LoggingTransactionCallback(logger, "updating PMS properties", new TransactionCallbackWithoutResult() {

			                @Override
			                protected void doInTransactionWithoutResult(final TransactionStatus status) {
				                // Each args row is {value as string, name}. This order fits both
				                // the UPDATE (value=?, name=?) and the INSERT (value, name), so a
				                // row can be reused as is.
				                final List<Object[]> updateBatchArgs = new ArrayList<Object[]>(nameToValue.size());
				                for (final Map.Entry<String, ?> entry : nameToValue.entrySet()) {
					                final String name = entry.getKey();
					                AssertUtils.checkParamIsNotNull(name);
					                updateBatchArgs.add(new Object[] { ObjectUtils.toStringIfNotNull(entry.getValue()), name });
				                }

				                // updateCounts[i] belongs to updateBatchArgs[i], in the map's
				                // iteration order.
				                final int[] updateCounts = batchUpdate("UPDATE pms_properties SET value=? WHERE name=?", updateBatchArgs);

				                final List<Object[]> insertBatchArgs = new ArrayList<Object[]>(nameToValue.size());

				                for (int i = 0; i < updateCounts.length; i++) {
					                final int updateCount = updateCounts[i];
					                // A count of 0 means no row has that name, so the row is
					                // queued for insert. Any other count besides 1, including
					                // negative "unknown" codes, throws, and TransactionTemplate
					                // then rolls back the updates. Example: for {a=1, b=2} with
					                // only a stored, the counts are [1, 0] and the insert gets
					                // {"2", "b"}.
					                switch (updateCount) {
					                case 1:
						                break;
					                case 0:
						                insertBatchArgs.add(updateBatchArgs.get(i));
						                break;
					                default:
						                throw new RuntimeException("Metainfo property update affected " + updateCount + " rows");
					                }
				                }

				                // Runs even when nothing was missing, with an empty batch. An
				                // empty map gives empty batches for both statements.
				                batchUpdate("INSERT INTO pms_properties (value, name) VALUES (?, ?);", insertBatchArgs);
			                }
		                }));
	}


    @Override
    public <T> void getArgumentsForNonEffectiveUpdates(
                final Collection<? super T> arguments,
                final int[] updateCounts,
                final List<Object[]> allArguments,
                final int argumentIndex,
                final Class<T> argumentClass) {
        // Collects argumentIndex of each args row whose update count is 0. Example: counts [1, 0,
        // 0], argumentIndex 1 and rows {v,"x"},{v,"y"},{v,"z"} give "y" and "z". The cast throws
        // ClassCastException on a value of another type.
        for (int i = 0; i < updateCounts.length; i++) {
            final int updateCount = updateCounts[i];
            if (updateCount == 0) {
                arguments.add(argumentClass.cast(allArguments.get(i)[argumentIndex]));
            }
        }
    }

    @Override
    public Object[] asArrayArgument(final Object... args) {
        // The outer array is the varargs list holding one parameter. That parameter is a
        // one-element array wrapping args, which the TABLE (domain_id BIGINT=?) clause in
        // getDomainNodePaths receives.
        return new Object[]{new Object[]{args}};
    }

    @Override
    public Map<Long, String> getDomainNodePaths(final Set<Long> domainIds, final boolean domainsMustExist) {
        final List<String> nodePaths = query("SELECT node_path FROM domain_tree JOIN TABLE (domain_id BIGINT=?) ON id = domain_id",
                        new SingleColumnRowMapper<String>(),
                        asArrayArgument(domainIds.toArray()));

        final int domainCount = domainIds.size();

        // The capacity is 1.5 times the domain count, which keeps the default 0.75 load factor
        // from forcing a rehash.
        final Map<Long, String> domainIdsToNodePaths = new HashMap<Long, String>(domainCount + domainCount / 2);
        for (final String nodePath : nodePaths) {
            // the last part of 'nodePath' is an id of a domain
            final String[] domainIdStrings = nodePath.split("/");
            // Example: the node path "1/5/12" yields domain id 12. A last segment that is not a
            // number throws NumberFormatException.
            final long domainId = Long.parseLong(domainIdStrings[domainIdStrings.length - 1]);
            domainIdsToNodePaths.put(LongUtils.asLong(domainId), nodePath);
        }

        // not all domains were found
        if (domainsMustExist && domainIdsToNodePaths.size() != domainIds.size()) {
            final Set<Long> missingDomainIds = new HashSet<Long>(domainIds);
            missingDomainIds.removeAll(domainIdsToNodePaths.keySet());

            throw new IllegalArgumentException("Cannot find domains: " + missingDomainIds);
        }
        return domainIdsToNodePaths;
    }

    @Override
    public boolean queryIsHost(final long domainId) {
        try {
            // Returns true when host_identity is set; a missing id becomes
            // IllegalArgumentException instead of an empty result.
            return queryForObject("SELECT host_identity IS NOT NULL FROM domain_tree WHERE id=?", Boolean.class, LongUtils.asLong(domainId));
        } catch (final EmptyResultDataAccessException e) {
            throw new IllegalArgumentException("Cannot find domain with id: " + domainId);
        }
    }

	/**
	 * One instance is made per queryForUpdate call. JdbcTemplate calls createPreparedStatement
	 * before extractData, so the statement field is set by the time extractData reads it.
	 */
	private static final class UpdatableResultCallbackHandlerResultSetExtractor implements ResultSetExtractor<Void>,
			PreparedStatementCreator {

		private final PreparedStatementCreator statementCreator;
		private final RowCallbackHandler rowCallbackHandler;
		private PreparedStatement statement;

		UpdatableResultCallbackHandlerResultSetExtractor(
		                final PreparedStatementCreator statementCreator,
		                final RowCallbackHandler rowCallbackHandler) {
			this.statementCreator = statementCreator;
			this.rowCallbackHandler = rowCallbackHandler;
		}

		@Override
		public PreparedStatement createPreparedStatement(final Connection con) throws SQLException {
			statement = statementCreator.createPreparedStatement(con);
			return statement;
		}

		@Override
		public Void extractData(final ResultSet rs) throws SQLException, DataAccessException {
			while (rs.next()) {
				rowCallbackHandler.processRow(rs);
			}
			// Only handlers of the updatable kind get the statement and the ResultSet, and only
			// after every row has been processed.
			if (rowCallbackHandler instanceof UpdatableResultCallbackHandler) {
				((UpdatableResultCallbackHandler) rowCallbackHandler).postProcessResultSet(statement, rs);
			}
			return null;
		}
	}
}
