/*
 * Reads, counts, acknowledges and deletes alerts and scanning reports kept in two database tables,
 * each call running inside a transaction from DbOperations wrapped in a LoggingTransactionCallback
 * labelled with the operation. The two listing methods turn the requested domain ids into node
 * paths through DomainTreeRepository, select every row whose domain sits at or below one of those
 * paths, and stream each row as an Alert or ScanningReport through an ObjectListSerializer on the
 * caller's OutputStream. OID ids stored in rows are turned back into OIDs through OidDictionary.
 * Acknowledge and delete share private helpers that issue one batched statement with one parameter
 * row per id.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.remoting.streaming.ObjectListSerializer;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.hostmessage.Alert;
import com.telteno.fspms.api.hostmessage.HostMessages;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.db.OidDictionary;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * {@link HostMessages} implementation.
 */
public final class HostMessagesImpl implements HostMessages {

  /**
   * Shared empty body given to every ScanningReport built by the streaming listing, so listed
   * reports carry no body bytes; only getScanningReport reads the body column.
   */
  private static final byte [] NO_BODY = new byte[0];

  /**
   * Passed to every LoggingTransactionCallback together with a short description of the operation
   * being run.
   */
  private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

  /**
   * Object-oriented access to some database operations.
   */
  private final DbOperations dbOperations;

  /**
   * Access conversion between OIDs and their corresponding IDs stored in the database.
   */
  private final OidDictionary oidDictionary;

  /**
   * The name of the table which holds information about scanning reports.
   */
  private static final String SCANNING_REPORTS_TABLE = "reports";

  /**
   * The name of the table which holds information about alerts.
   */
  private static final String ALERTS_TABLE = "alerts";

  /**
   * Creates a new host message instance.
   */
  @Inject
  public HostMessagesImpl(final DbOperations dbOperations,
                          final OidDictionary oidDictionary) {
    // Every public method goes through dbOperations' transaction operations, so both collaborators
    // must be set before any call.
    this.dbOperations = dbOperations;
    this.oidDictionary = oidDictionary;
  }

  /**
   * A newerThan of -1 disables the time filter; any other value keeps only alerts with a strictly
   * larger time.
   */
  @Override
  public void getAlerts(final long newerThan,
                        final OutputStream output,
                        final long ... domainIds) {
    // Only null is rejected here; an empty array still runs the transaction and the query with
    // whatever node paths the repository returns for an empty set.
    AssertUtils.checkParamIsNotNull(domainIds);

    dbOperations.getTransactionOperations().execute(
      new LoggingTransactionCallback(logger, "querying alerts", new TransactionCallback<Void>() {
        @Override
        public Void doInTransaction(final TransactionStatus status) {
          // Node paths are looked up inside the same transaction as the query, so the domain tree
          // and the alerts are read together.
          final Collection<String> nodePaths = new DomainTreeRepository(dbOperations).getNodePaths(FCollections.asSet(domainIds), true).values();
          // Fetched once per call so each row's OID is a map lookup instead of a dictionary query
          // per row.
          final Map<Integer, String> idToOidMap = oidDictionary.getIdToOidMap(null);
          // mapRow reads columns by position, so the getters below must stay in the same order as
          // the SELECT list on the query; adding or reordering a column means changing both.
          final ObjectListSerializer builder = new ObjectListSerializer(output) {
            @Override
            protected Serializable mapRow(final ResultSet resultSet) throws SQLException {
              // SELECT alerts.id, domains.id, oid_id, severity, time, message_params, non_localized_message, user_name, trap_count, report_id, ack
              final long alertId = resultSet.getLong(1);
              final long domainId = resultSet.getLong(2);
              // Read with getObject so a SQL NULL oid_id stays null instead of becoming 0 as
              // getInt would give.
              final Integer oidId = (Integer) resultSet.getObject(3);
              final int severity = resultSet.getInt(4);
              final long time = resultSet.getLong(5);
              final String messageParamsInJson = resultSet.getString(6);
              final String nonLocalizedMessage = resultSet.getString(7);
              final String userName = resultSet.getString(8);
              final long trapCount = resultSet.getLong(9);
              // Same as oid_id: a NULL report_id stays null, telling apart alerts with no linked
              // report from one with id 0.
              final Long reportId = (Long) resultSet.getObject(10);
              final boolean ack = resultSet.getBoolean(11);

              // The Alert constructor takes ack third and the user name before the OID, which
              // differs from the column order above.
              return new Alert(alertId,
                               domainId,
                               ack,
                               Severity.getSeverityByLevel(severity),
                               time,
                               userName,
                               idToOidMap.get(oidId),
                               messageParamsInJson,
                               nonLocalizedMessage,
                               trapCount,
                               reportId);
            }
          };

          // Example: newerThan 1000 gives "WHERE time > 1000", appended after the join; -1 leaves
          // it empty and all matching alerts are returned.
          String alertCondition = "";
          if (newerThan != -1L) {
            alertCondition = "WHERE time > " + newerThan;
          }

          // The single ? receives the node path array as one value; TABLE (domain_path VARCHAR=?)
          // turns it into rows, and each domain_tree row whose node_path starts with one of them
          // is matched. DISTINCT stops duplicates: with paths "/a" and "/a/b", a domain at
          // "/a/b/c" matches both but yields one id, so its alerts appear once.
          dbOperations.query("SELECT alerts.id, domains.id, oid_id, severity, time, message_params, non_localized_message, user_name, trap_count, report_id, ack"
                                                     + " FROM (SELECT DISTINCT id FROM TABLE (domain_path VARCHAR=?) JOIN domain_tree AS d ON d.node_path LIKE CONCAT (domain_path, '%')) domains" +
                                                     " JOIN " + ALERTS_TABLE + " ON " + ALERTS_TABLE + ".domain_id = domains.id "
                                                     + alertCondition,
                                                 builder,
                                                 (Object)nodePaths.toArray(new String[0]));
          // Called only after the query has passed every row to mapRow, so the stream is completed
          // once all alerts have been written.
          builder.finish();
          return null;
        }
      }));
  }

  /**
   * Same flow as getAlerts against the reports table; the newerThan rule and the domain subtree
   * matching are identical.
   */
  @Override
  public void getScanningReports(final long newerThan,
                                 final OutputStream output,
                                 final long ... domainIds) {
    AssertUtils.checkParamIsNotNull(domainIds);

    dbOperations.getTransactionOperations().execute(
      new LoggingTransactionCallback(logger, "querying scanning reports", new TransactionCallback<Void>() {
        @Override
        public Void doInTransaction(final TransactionStatus status) {
          final Collection<String> nodePaths = new DomainTreeRepository(dbOperations).getNodePaths(FCollections.asSet(domainIds), true).values();
          final Map<Integer, String> idToOidMap = oidDictionary.getIdToOidMap(null);
          // Column positions here follow the SELECT on the query below in the same way as for
          // alerts.
          final ObjectListSerializer builder = new ObjectListSerializer(output) {
            @Override
            protected Serializable mapRow(final ResultSet resultSet) throws SQLException {
              // SELECT reports.id, domains.id, oid_id, severity, time, description, user_name, encoding, ack
              final long reportId = resultSet.getLong(1);
              final long domainId = resultSet.getLong(2);
              // getObject keeps a NULL oid_id as null rather than 0.
              final Integer oidId = (Integer) resultSet.getObject(3);
              final int severity = resultSet.getInt(4);
              final long time = resultSet.getLong(5);
              final String description = resultSet.getString(6);
              final String userName = resultSet.getString(7);
              final String encoding = resultSet.getString(8);
              final boolean ack = resultSet.getBoolean(9);

              // Reports in a listing get NO_BODY; callers needing the body fetch one report by id.
              return new ScanningReport(reportId,
                                        domainId,
                                        ack,
                                        Severity.getSeverityByLevel(severity),
                                        time,
                                        idToOidMap.get(oidId),
                                        userName,
                                        description,
                                        NO_BODY,
                                        encoding);
            }
          };

          String scanningReportCondition = "";
          if (newerThan != -1L) {
            scanningReportCondition = "WHERE time > " + newerThan;
          }
          // The DISTINCT subquery keeps a report from being returned twice when the requested
          // domain paths overlap.
          dbOperations.query("SELECT " + SCANNING_REPORTS_TABLE + ".id, domains.id, oid_id, severity, time, description, user_name, encoding, ack"
                                                     + " FROM (SELECT DISTINCT id FROM TABLE (domain_path VARCHAR=?) JOIN domain_tree AS d ON d.node_path LIKE CONCAT (domain_path, '%')) domains" +
                                                     " JOIN " + SCANNING_REPORTS_TABLE + " ON " + SCANNING_REPORTS_TABLE + ".domain_id = domains.id "
                                                     + scanningReportCondition,
                                                 builder,
                                                 (Object)nodePaths.toArray(new String[0]));
          // Invoked after the last report row has been mapped.
          builder.finish();
          return null;
        }
      }));
  }

  /**
   * Reads the full row, including the body bytes, by column name rather than by position.
   */
  @Override
  public ScanningReport getScanningReport(final long reportId) {
    return (ScanningReport) dbOperations.getTransactionOperations().execute(
      new LoggingTransactionCallback(logger, "querying alert summary", new TransactionCallback<ScanningReport>() {
        @Override
        public ScanningReport doInTransaction(final TransactionStatus status) {
          try {
            return dbOperations
                .queryForObject("SELECT * FROM " + SCANNING_REPORTS_TABLE + " WHERE id=?", new RowMapper<ScanningReport>() {
                  @Override
                  public ScanningReport mapRow(final ResultSet resultSet, final int i) throws SQLException {
                    return new ScanningReport(resultSet.getInt("id"),
                                              resultSet.getInt("domain_id"),
                                              resultSet.getBoolean("ack"),
                                              Severity.getSeverityByLevel(resultSet.getInt("severity")),
                                              resultSet.getLong("time"),
                                              oidDictionary.mapIdToOid(resultSet.getInt("oid_id")),
                                              resultSet.getString("user_name"),
                                              resultSet.getString("description"),
                                              resultSet.getBytes("body"),
                                              resultSet.getString("encoding"));
                  }
                }, reportId);

          } catch (final EmptyResultDataAccessException ex) {
            // No row for the id makes queryForObject throw EmptyResultDataAccessException, which
            // is turned into an IllegalArgumentException naming the id.
            throw new IllegalArgumentException("Invalid scanning report ID: " + reportId);
          }
        }
      }));
  }

  @Override
  public void ackAlerts(final boolean ack, final long ... alertIds) {
    // The third argument only labels the log entry; the fourth picks the table that is updated.
    ackHostMessages(ack, alertIds, "alerts", ALERTS_TABLE);
  }

  @Override
  public void ackScanningReports(final boolean ack, final long ... reportIds) {
    ackHostMessages(ack, reportIds, "scanning reports", SCANNING_REPORTS_TABLE);
  }

  @Override
  public void deleteAlerts(final long ... ids) {
    // Ids with no matching row are passed to the batch like any other id.
    deleteByIds(ALERTS_TABLE, ids);
  }

  @Override
  public void deleteScanningReports(final long ... ids) {
    deleteByIds(SCANNING_REPORTS_TABLE, ids);
  }

  /**
   * Both arguments must be non-null; an empty id array or an empty table name then returns without
   * opening a transaction.
   */
  private void deleteByIds(final String table, final long ... ids) {
    AssertUtils.checkParamIsNotNull(ids);
    AssertUtils.checkParamIsNotNull(table);
    if (ids.length == 0 || StringUtils.isEmpty(table)) {
      return;
    }

    dbOperations.getTransactionOperations().execute(
      new LoggingTransactionCallback(logger, "deleting from " + table, new TransactionCallbackWithoutResult() {
        @Override
        protected void doInTransactionWithoutResult(final TransactionStatus status) {
          // One parameter row per id, so the batch runs the DELETE once for each id, in array
          // order, within one transaction.
          final List<Object[]> args = new ArrayList<Object[]>();
          for (final long id : ids) {
            args.add(new Object[]{LongUtils.asLong(id)});
          }

          dbOperations.batchUpdate("DELETE FROM " + table + " WHERE id = ?", args);
        }
      }));
  }

  /**
   * Sets the ack flag of every listed id to the same value; an empty array returns before any
   * transaction is opened.
   */
  private void ackHostMessages(final boolean ack,
                               final long[] ids,
                               final String objectType,
                               final String tableName) {
    AssertUtils.checkParamIsNotNull(ids);

    if (ids.length == 0) {
      return;
    }

    dbOperations.getTransactionOperations().execute(
      new LoggingTransactionCallback(logger, "acknowledging " + objectType, new TransactionCallbackWithoutResult() {
        @Override
        protected void doInTransactionWithoutResult(final TransactionStatus status) {
          // Each parameter row holds the ack value first and the id second, matching the order of
          // the two placeholders in the UPDATE.
          final List<Object[]> args = new ArrayList<Object[]>();
          for (final long id : ids) {
            args.add(new Object[]{ack, LongUtils.asLong(id)});
          }
          dbOperations.batchUpdate("UPDATE " + tableName + " SET ack=? WHERE id=?", args);
        }
      }));
  }

  /**
   * Unlike the listing methods, an empty domainIds array returns an empty map straight away
   * without querying.
   */
  @Override
  public Map<Severity, Long> getAlertCountBySeverities(final boolean onlyNew, final long newerThan,
                                                       final long ... domainIds) {
    AssertUtils.checkParamIsNotNull(domainIds);

    // break early if we don't have ids
    if (domainIds.length == 0) {
      return new HashMap<Severity, Long>();
    }

    return (Map<Severity, Long>) dbOperations.getTransactionOperations().execute(
      new LoggingTransactionCallback(logger, "querying alert summary", new TransactionCallback<Map<Severity, Long>>() {
        @Override
        public Map<Severity, Long> doInTransaction(final TransactionStatus status) {
          final Collection<String> nodePaths = new DomainTreeRepository(dbOperations).getNodePaths(FCollections.asSet(domainIds), true).values();
          final Map<Severity, Long> alertsCount = new HashMap<Severity, Long>();
          // Example: onlyNew true with newerThan 500 builds "alerts.ack=false AND time > 500";
          // onlyNew false with newerThan -1 leaves the string empty.
          String alertCondition = onlyNew ? "alerts.ack=false " : "";
          if (newerThan != -1L) {
            alertCondition += (onlyNew ? "AND " : "") + "time > " + newerThan;
          }
          // WHERE is added only when some condition was built, so with no filters the join is
          // followed directly by GROUP BY.
          if (!alertCondition.isEmpty()) {
            alertCondition= " WHERE " + alertCondition;
          }

          // Groups the subtree's alerts by severity; a severity with no matching alerts yields no
          // row and so no entry in the returned map.
          dbOperations.query("SELECT severity, COUNT(*) AS count"
                                                     + " FROM (SELECT DISTINCT id FROM TABLE (domain_path VARCHAR=?) JOIN domain_tree AS d ON d.node_path LIKE CONCAT (domain_path, '%')) domains" +
                                                     " JOIN " + ALERTS_TABLE + " ON " + ALERTS_TABLE + ".domain_id = domains.id " + alertCondition + " " +
                                                     "GROUP BY severity",
                                                 new RowCallbackHandler() {
                                                   @Override
                                                   public void processRow(final ResultSet resultSet) throws SQLException {
                                                     final int severity = resultSet.getInt("severity");
                                                     final long count = resultSet.getLong("count");
                                                     // Each level is turned into a Severity and its count
                                                     // stored under it, one entry per result row.
                                                     alertsCount.put(Severity.getSeverityByLevel(severity), count);
                                                   }
                                                 },
                                                 (Object)nodePaths.toArray(new String[0]));
          return alertsCount;
        }
      }));
  }
}
