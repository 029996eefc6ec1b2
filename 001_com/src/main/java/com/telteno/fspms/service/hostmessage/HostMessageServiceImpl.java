/*
 * Stores and reads host alerts and scanning reports in the alerts, reports and infection_alerts
 * tables, and keeps their cleanup settings as PMS properties. Asynchronous inserts wrap a message
 * and a MonoSink in a NewHostMessage or NewHostMessages and emit it to one of three Reactor
 * instances. The handlers registered in the constructor then write the batch with the synchronous
 * insert methods and complete or fail each sink. Reads by domain split the requested domains into
 * host ids, matched with an IN list, and node paths, matched by prefix, and stream all rows into
 * one ListSerializer. Acks, deletes by id and alert inserts publish RecentAlertsCacheEvent.
 */
package com.telteno.fspms.service.hostmessage;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.time.DateExtensionsKt;
import com.telteno.commons.java.spring.remoting.streaming.ListSerializer;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.hostmessage.AlertSource;
import com.telteno.fspms.api.hostmessage.HostMessage;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.hostmessage.alerts.InfectionData;
import com.telteno.fspms.api.search.InfiniteBoundary;
import com.telteno.fspms.api.search.TimeRange;
import com.telteno.fspms.api.search.TimeRangeBoundary;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.domain.LastConnectionTimeUpdateSource;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.monitoring.storage.NewAlert;
import com.telteno.fspms.monitoring.storage.RecentAlertsCacheEvent;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.reporting.dto.TreeMapChartItem;
import com.telteno.fspms.reporting.service.shared.ReportChartService;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.collect.ImmutableMap;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

import static com.telteno.common.util.FCollections.entry;
import static com.telteno.fspms.api.hostmessage.Severity.getSeverityByLevel;
import static java.util.Objects.requireNonNull;

@SuppressWarnings({"SqlDialectInspection", "SqlNoDataSourceInspection", "JpaQlInspection", "SameParameterValue"})
@Service("hostMessageService")
@Transactional
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HostMessageServiceImpl implements HostMessageService {


	// Table names are concatenated straight into SQL by the delete, ack and cleanup helpers, so
	// each must be a literal table name.
	public static final String SCANNING_REPORTS_TABLE = "reports";
	public static final String ALERTS_TABLE = "alerts";

	// Keys of the PMS properties read and written by the cleanup toggle and max-age accessors
	// below.
	private static final String ALERTS_CLEANUP_TOGGLE = "fspms.alerts.cleanupEnabled";
	private static final String REPORTS_CLEANUP_TOGGLE = "fspms.scanningReports.cleanupEnabled";
	// Returned by the toggle getters when the property has never been set, so cleanup starts
	// disabled.
	private static final boolean DEFAULT_CLEANUP_TOGGLE = false;
	private static final String ALERTS_MAX_AGE = "fspms.alerts.maxAge";
	private static final String REPORTS_MAX_AGE = "fspms.scanningReports.maxAge";
	// Returned by the max-age getters when the property is missing or cannot be parsed.
	private static final long DEFAULT_MAX_AGE = 180;

	// Placeholder body for reports streamed by getScanningReports, which does not select the body
	// column; getScanningReport loads the real body.
	private static final byte[] NO_BODY = new byte[0];

	// A single instance is shared by every backpressured alert and alert list, and is handed to
	// each rejected sink.
	private static final RetryLaterException RETRY_ALERT_LATER_EXCEPTION =
			new RetryLaterException("Maximum number of concurrent new alerts is exceeded");

	private static final RetryLaterException RETRY_SCANNING_REPORT_LATER_EXCEPTION =
			new RetryLaterException("Maximum number of concurrent new scanning reports is exceeded");

	// Shared by every query and update below; the constructor also uses it to build the
	// named-parameter splitter and both insert operations.
	private final DbOperations dbOperations;
	// Maps the integer oid_id stored in the tables to the oid string carried by messages. getKey
	// converts on insert and get converts on read.
	private final BidiMap<Integer, String> oidDictionary;
	// Runs the IN (:hosts) and IN (:alert_ids) queries, binding a list to the named parameter.
	private final NamedParameterQuerySplitter querySplitter;
	private final DomainTreeRepository domainTreeRepository;
	private final SimpleJdbcInsertOperations insertIntoAlertTable;
	private final SimpleJdbcInsertOperations insertIntoReportsTable;
	private final SequenceRepository sequenceRepository;
	private final ApplicationEventPublisher eventPublisher;
	private final ReportChartService reportChartService;

	// The three pipelines for asynchronous inserts; their processing, success, error and
	// backpressure handlers are set once in the constructor.
	private final Reactor<NewHostMessage<Alert>> alertReactor;
	private final Reactor<NewHostMessages<Alert>> alertsReactor;
	private final Reactor<NewHostMessage<ScanningReport>> scanningReportReactor;

	public HostMessageServiceImpl(final DbOperations dbOperations,
								  final OidRepository oidRepository,
								  final DomainTreeRepository domainTreeRepository,
								  final Reactor<NewHostMessage<Alert>> alertReactor,
								  final Reactor<NewHostMessages<Alert>> alertsReactor,
								  final Reactor<NewHostMessage<ScanningReport>> scanningReportReactor,
								  final SequenceRepository sequenceRepository,
								  final ApplicationEventPublisher eventPublisher,
								  final ReportChartService reportChartService) {
		this.dbOperations = dbOperations;
		// The dictionary is fetched once here, so every later lookup uses this same map.
		this.oidDictionary = oidRepository.getOidDictionary();
		this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
		this.domainTreeRepository = domainTreeRepository;
		this.alertReactor = alertReactor;
		this.alertsReactor = alertsReactor;
		this.scanningReportReactor = scanningReportReactor;
		// The alert insert declares no generated key column because insertAlert takes alert ids
		// from the ALERT_ID sequence.
		this.insertIntoAlertTable = dbOperations.createInsert().withTableName(ALERTS_TABLE);
		// Reports rely on the database to generate id, which executeAndReturnKey in
		// insertScanningReport returns.
		this.insertIntoReportsTable = dbOperations.createInsert()
				.withTableName(SCANNING_REPORTS_TABLE)
				.usingGeneratedKeyColumns("id");
		this.sequenceRepository = sequenceRepository;
		this.eventPublisher = eventPublisher;
		this.reportChartService = reportChartService;

		// Each queued batch is written by calling the synchronous insertAlert for every element,
		// storing the returned id in the element. On success every sink receives its id; on any
		// error every sink in the batch fails with that error.
		alertReactor.process(newAlerts -> insertHostMessages(newAlerts, this::insertAlert));
		alertReactor.onSuccess(this::hostMessagesInserted);
		alertReactor.onError(this::hostMessagesFailedToInsert);
		alertReactor.onBackpressure((newAlert, logger) -> newAlert.backpressured("alert", RETRY_ALERT_LATER_EXCEPTION, logger));

		// List inserts go through insertAlerts per host; a success completes each sink empty, and
		// an error fails all of them.
		alertsReactor.process(newAlerts -> insertHostMessageLists(newAlerts, this::insertAlerts));
		alertsReactor.onSuccess(this::hostMessageListsInserted);
		alertsReactor.onError(this::hostMessageListsFailedToInsert);
		// When the pipeline rejects an item, its sink fails with the retry-later exception, so the
		// caller's Mono errors instead of waiting.
		alertsReactor.onBackpressure((newAlert, logger) -> newAlert.backpressured("alerts", RETRY_ALERT_LATER_EXCEPTION, logger));

		scanningReportReactor.process(newReports -> insertHostMessages(newReports, this::insertScanningReport));
		scanningReportReactor.onSuccess(this::hostMessagesInserted);
		scanningReportReactor.onError(this::hostMessagesFailedToInsert);
		scanningReportReactor.onBackpressure((newScanningReport, logger) -> newScanningReport.backpressured("scanning report", RETRY_SCANNING_REPORT_LATER_EXCEPTION, logger));
	}

	// Strips a leading "AND " after trimming so a condition built for appending can become a WHERE
	// clause on its own. For example, " AND time > 0" becomes "time > 0". Input without the prefix
	// is returned untrimmed.
	private String withoutAnd(final String condition) {
		final String c;
		if ((c = condition.trim()).startsWith("AND ")) {
			return c.substring("AND ".length());
		}
		return condition;
	}

	// The NewHostMessage id field is private, but this outer class can assign it. Each id must be
	// set here before hostMessagesInserted completes the sinks with it.
	private <T extends HostMessage> void insertHostMessages(final List<NewHostMessage<T>> newHostMessages,
															final BiFunction<Long, T, Long> insert) {
		newHostMessages.forEach(m -> m.id = insert.apply(m.host.getId(), m.hostMessage));
	}

	private <T extends HostMessage> void hostMessagesInserted(final List<NewHostMessage<T>> newHostMessages) {
		newHostMessages.forEach(NewHostMessage::complete);
	}

	private <T extends HostMessage> void hostMessagesFailedToInsert(final List<NewHostMessage<T>> newHostMessages,
																	final Throwable e) {
		newHostMessages.forEach(m -> m.fail(e));
	}

	// One call of insert is made per host entry, so a batch of N entries runs N batch inserts.
	private <T extends HostMessage> void insertHostMessageLists(final List<NewHostMessages<T>> newHostMessages,
																final BiConsumer<Long, List<T>> insert) {
		newHostMessages.forEach(m -> insert.accept(m.host.getId(), m.hostMessages));
	}

	private <T extends HostMessage> void hostMessageListsInserted(final List<NewHostMessages<T>> newHostMessages) {
		newHostMessages.forEach(NewHostMessages::complete);
	}

	private <T extends HostMessage> void hostMessageListsFailedToInsert(final List<NewHostMessages<T>> newHostMessages,
																		final Throwable e) {
		newHostMessages.forEach(m -> m.fail(e));
	}

	// Streams alerts newer than lastReceivedId, and also newer than newerThan unless that is -1,
	// for the given domains. All rows go into one serializer, and finish runs after every query.
	// For lastReceivedId 42 and newerThan -1 the condition is just "AND a.id > 42".
	@Transactional(readOnly = true)
	public void getAlerts(final long newerThan, final long lastReceivedId, final OutputStream output, final long... domainIds) {
		requireNonNull(domainIds);
		final ListSerializer builder = new AlertListSerializer(oidDictionary, output);
		final String alertCondition = "AND a.id > " + lastReceivedId +
				(newerThan != -1L ? (" AND a.time > " + newerThan) : "");
		// The left list holds ids matched exactly against d.id; the right list holds node paths,
		// each matched as a prefix by its own query.
		final Pair<List<Long>, List<String>> hostsIdsAndDomainsNodePaths = domainTreeRepository.getHostIdsAndDomainsNodePathsWithoutIntersections(domainIds);
		querySplitter.query("SELECT a.id, d.id, oid_id, severity, time, message_params, " +
				"non_localized_message, user_name, trap_count, report_id, ack FROM domain_tree d " +
				"JOIN alerts a ON a.domain_id = d.id WHERE d.id IN (:hosts) " + alertCondition + " ", "hosts", FCollections.normalizeNullOrEmptyToNull(hostsIdsAndDomainsNodePaths.getLeft()), builder);
		for (final String nodePath : hostsIdsAndDomainsNodePaths.getRight()) {
			dbOperations.query("SELECT a.id, d.id, oid_id, severity, time, message_params, " +
					"non_localized_message, user_name, trap_count, report_id, ack FROM domain_tree d " +
					"JOIN alerts a ON a.domain_id = d.id WHERE d.node_path LIKE CONCAT (?, '%') " +
					alertCondition + " ", builder, nodePath);
		}
		builder.finish();
	}

	// Looks up alerts by id only, with no domain filter, and runs in the class-level read-write
	// transaction.
	public void getAlerts(final OutputStream output, final long... alertIds) {
		requireNonNull(alertIds);
		final ListSerializer builder = new AlertListSerializer(oidDictionary, output);
		querySplitter.query("SELECT id, domain_id, oid_id, severity, time, message_params, " +
				"non_localized_message, user_name, trap_count, report_id, ack FROM alerts " +
				"WHERE id IN (:alert_ids) ", "alert_ids", FCollections.normalizeNullOrEmptyToNull(Arrays.stream(alertIds)
				.boxed()
				.collect(Collectors.toList())), builder);
		builder.finish();
	}

	@Transactional(readOnly = true)
	public void getScanningReports(final long newerThan, final long lastReceivedId, final OutputStream output, final long... domainIds) {
		requireNonNull(domainIds);
		// Column positions in mapRow follow the SELECT order below: id, domain id, oid id,
		// severity, time, description, user name, encoding, ack.
		final ListSerializer builder = new ListSerializer(output) {
			@Override
			protected Serializable mapRow(final ResultSet resultSet) throws SQLException {
				final long reportId = resultSet.getLong(1);
				final long domainId = resultSet.getLong(2);
				// Read with getObject so a SQL NULL stays null rather than becoming 0 before the
				// dictionary lookup.
				final Integer oidId = (Integer) resultSet.getObject(3);
				final int severity = resultSet.getInt(4);
				final long time = resultSet.getLong(5);
				final String description = resultSet.getString(6);
				final String userName = resultSet.getString(7);
				final String encoding = resultSet.getString(8);
				final boolean ack = resultSet.getBoolean(9);
				return new ScanningReport(reportId, domainId, ack, getSeverityByLevel(severity), time, oidDictionary.get(oidId), userName, description, NO_BODY, encoding);
			}
		};
		// Built the same way as the alert condition in getAlerts, with -1 for newerThan disabling
		// the time filter.
		final String scanningReportCondition = "AND r.id > " + lastReceivedId +
				(newerThan != -1L ? (" AND r.time > " + newerThan) : "");
		final Pair<List<Long>, List<String>> hostsIdsAndDomainsNodePaths = domainTreeRepository.getHostIdsAndDomainsNodePathsWithoutIntersections(domainIds);
		querySplitter.query("SELECT r.id, d.id, oid_id, severity, time, description, user_name, encoding, ack FROM domain_tree d " +
				"JOIN reports r ON r.domain_id = d.id WHERE d.id IN (:hosts) " + scanningReportCondition + " ", "hosts", FCollections.normalizeNullOrEmptyToNull(hostsIdsAndDomainsNodePaths.getLeft()), builder);
		for (final String nodePath : hostsIdsAndDomainsNodePaths.getRight()) {
			dbOperations.query("SELECT r.id, d.id, oid_id, severity, time, description, user_name, encoding, ack FROM domain_tree d " +
					"JOIN reports r ON r.domain_id = d.id WHERE d.node_path LIKE CONCAT (?, '%') " + scanningReportCondition + " ", builder, nodePath);
		}
		builder.finish();
	}

	@Transactional(readOnly = true)
	public Alert getAlert(long alertId) {
		try {
			// queryForObject throws EmptyResultDataAccessException when no row has this id; it is
			// turned into NotFoundException below.
			return dbOperations.queryForObject("SELECT * FROM alerts WHERE id = ?", (resultSet, i) ->
							new Alert(resultSet.getLong("id"),
									resultSet.getLong("domain_id"),
									resultSet.getBoolean("ack"),
									getSeverityByLevel(resultSet.getInt("severity")),
									resultSet.getLong("time"),
									resultSet.getString("user_name"),
									oidDictionary.get(resultSet.getInt("oid_id")),
									resultSet.getString("message_params"),
									resultSet.getString("non_localized_message"),
									resultSet.getLong("trap_count"),
									(Long) resultSet.getObject("report_id")),
					alertId);
		} catch (EmptyResultDataAccessException e) {
			throw new NotFoundException(Alert.class, alertId);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public ScanningReport getScanningReport(long reportId) {
		try {
			// Unlike the streamed listing, this single lookup loads the body bytes.
			return dbOperations.queryForObject("SELECT * FROM reports WHERE id = ?", (rs, i) ->
					new ScanningReport(rs.getLong("id"),
							rs.getLong("domain_id"),
							rs.getBoolean("ack"),
							getSeverityByLevel(rs.getInt("severity")),
							rs.getLong("time"),
							oidDictionary.get(rs.getInt("oid_id")),
							rs.getString("user_name"),
							rs.getString("description"),
							rs.getBytes("body"),
							rs.getString("encoding")), reportId);
		} catch (EmptyResultDataAccessException e) {
			throw new NotFoundException(ScanningReport.class, reportId);
		}
	}

	public void ackAlerts(final boolean ack, final long... alertIds) {
		ackHostMessages(ack, alertIds, ALERTS_TABLE);
	}

	public void ackScanningReports(final boolean ack, final long... reportIds) {
		ackHostMessages(ack, reportIds, SCANNING_REPORTS_TABLE);
	}

	// AlertsDeletedEvent is published even when ids is empty, although deleteByIds then changes
	// nothing and publishes no cache event.
	public void deleteAlerts(final long... ids) {
		deleteByIds(ALERTS_TABLE, ids);
		eventPublisher.publishEvent(new AlertsDeletedEvent(ids));
	}

	public void deleteScanningReports(final long... ids) {
		deleteByIds(SCANNING_REPORTS_TABLE, ids);
	}

	// Null ids or table throw NullPointerException; an empty id array or blank table returns
	// before any SQL or event. Otherwise one batch row is built per id, and RecentAlertsCacheEvent
	// is published for alerts and reports alike.
	private void deleteByIds(final String table, final long... ids) {
		requireNonNull(ids);
		requireNonNull(table);
		if (ids.length == 0 || StringUtils.isBlank(table)) {
			return;
		}
		final List<Object[]> args = new ArrayList<>();
		for (long id : ids) {
			args.add(new Object[]{id});
		}
		final String sqlDeleteHostMessage = "DELETE FROM " + table + " WHERE id = ?";
		dbOperations.batchUpdate(sqlDeleteHostMessage, args);
		eventPublisher.publishEvent(new RecentAlertsCacheEvent());
	}

	// Each batch row supplies ack then id, matching the two placeholders in "SET ack=? WHERE
	// id=?". An empty id array returns without an update or event.
	private void ackHostMessages(final boolean ack, final long[] ids, final String tableName) {
		requireNonNull(ids);
		if (ids.length == 0) {
			return;
		}
		final List<Object[]> args = new ArrayList<>();
		for (long id : ids) {
			args.add(new Object[]{ack, id});
		}
		dbOperations.batchUpdate("UPDATE " + tableName + " SET ack=? WHERE id=?", args);
		eventPublisher.publishEvent(new RecentAlertsCacheEvent());
	}

	@Override
	public int deleteAlertsOlderThan(final long days) {
		// Outdated alerts announce the cutoff time through OutdatedAlertsClearedEvent, but only
		// when at least one row was removed.
		return deleteMessagesOlderThan(
				ALERTS_TABLE,
				days,
				cleanupTimePoint -> eventPublisher.publishEvent(new OutdatedAlertsClearedEvent(cleanupTimePoint))
		);
	}

	@Override
	public int deleteScanningReportsOlderThan(final long days) {
		// Reports pass a no-op callback, so their cleanup publishes nothing.
		return deleteMessagesOlderThan(SCANNING_REPORTS_TABLE, days, cleanupTimePoint -> {
		});
	}

	// Rejects zero or negative days, then deletes rows whose time is before now minus that many
	// days and returns the count. For days 180 the cutoff is the current millis minus
	// 15,552,000,000. onDelete runs only when the count is positive.
	private int deleteMessagesOlderThan(final String table, final long days, final Consumer<Long> onDelete) {
		if (days <= 0) {
			throw new IllegalArgumentException("Days value is invalid (" + days + ")");
		}
		final long cleanupTimePoint = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		final String sql = "DELETE FROM " + table + " WHERE time < ?";
		final int removedRows = dbOperations.update(sql, cleanupTimePoint);
		if (removedRows > 0) {
			onDelete.accept(cleanupTimePoint);
		}
		return removedRows;
	}

	// Counts alerts per severity across the domains, optionally only unacknowledged ones, with
	// newerThan -1 turned into a lower bound of 0. An empty domain array returns an empty map
	// without querying.
	@Override
	@Transactional(readOnly = true)
	public Map<Severity, Long> getAlertCountBySeverities(final boolean onlyNew,
														 final long newerThan,
														 final long... domainIds) {
		requireNonNull(domainIds);
		if (domainIds.length == 0) {
			return new HashMap<>();
		}
		final Pair<List<Long>, List<String>> hostsIdsAndDomainsNodePaths = domainTreeRepository.getHostIdsAndDomainsNodePathsWithoutIntersections(domainIds);
		String alertCondition = onlyNew ? " AND ack=false " : "";
		alertCondition += " AND time > " + (newerThan != -1L ? newerThan : 0L);
		final Map<Severity, Long> alertsCount = new HashMap<>();
		// One handler is shared by every query below, and merge adds counts, so a severity found
		// under both host ids and node paths is summed.
		final RowCallbackHandler callbackHandler = resultSet -> {
			final int severity = resultSet.getInt(1);
			long count = resultSet.getLong(2);
			alertsCount.merge(getSeverityByLevel(severity), count, Long::sum);
		};
		querySplitter.query("SELECT severity, COUNT(*) FROM domain_tree d " +
				"LEFT JOIN alerts a ON a.domain_id = d.id WHERE d.id IN (:hosts) " + alertCondition + " " +
				"GROUP BY severity", "hosts", FCollections.normalizeNullOrEmptyToNull(hostsIdsAndDomainsNodePaths.getLeft()), callbackHandler);
		for (final String nodePath : hostsIdsAndDomainsNodePaths.getRight()) {
			if (nodePath.equals(domainTreeRepository.getRootNodePath())) {
				// The root covers every alert, so the domain tree join is skipped
				dbOperations.query("SELECT severity, COUNT(*) FROM alerts WHERE " + withoutAnd(alertCondition) + " GROUP BY severity", callbackHandler);
			} else {
				dbOperations.query("SELECT severity, COUNT(*) FROM domain_tree d " +
						"LEFT JOIN alerts a ON a.domain_id = d.id WHERE d.node_path LIKE CONCAT (?, '%') " + alertCondition + " " +
						"GROUP BY severity", callbackHandler, nodePath);
			}
		}
		return alertsCount;
	}

	// Delegates counting to the report chart service and converts each item's key to an
	// AlertSource, falling back to UNKNOWN for keys that do not resolve. Collectors.toMap throws
	// IllegalStateException if two items resolve to the same source.
	public Map<AlertSource, Long> getAlertCountBySources(long newerThan, long... domainIds) {
		// newerThan -1 means no time limit. Otherwise the anonymous boundary returns the same
		// UTC-formatted string for both its lower and upper bound.
		final TimeRangeBoundary timeRangeBoundary = (newerThan == -1L)
				? InfiniteBoundary.INSTANCE
				: new TimeRangeBoundary() {
			@NotNull
			@Override
			public String getLowerBoundSolrQuery() {
				return DateExtensionsKt.formatToUTC(newerThan);
			}

			@NotNull
			@Override
			public String getUpperBoundSolrQuery() {
				return getLowerBoundSolrQuery();
			}
		};
		return reportChartService.getAlertsSummary(new TimeRange(timeRangeBoundary), domainIds).getData().stream()
				.collect(Collectors.toMap(item -> EntityKt.resolveEnumQuietly(item.getKey(), AlertSource.class, AlertSource.UNKNOWN),
						TreeMapChartItem::getCount));
	}

	public void setAlertsCleanupEnabled(boolean value) {
		setCleanupToggle(ALERTS_CLEANUP_TOGGLE, value);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAlertsCleanupEnabled() {
		return getCleanupToggle(ALERTS_CLEANUP_TOGGLE);
	}

	public void setAlertsMaxAge(long value) {
		setMaxAge(ALERTS_MAX_AGE, value);
	}

	@Override
	@Transactional(readOnly = true)
	public long getAlertsMaxAge() {
		return getMaxAge(ALERTS_MAX_AGE);
	}

	public void setScanningReportsCleanupEnabled(boolean value) {
		setCleanupToggle(REPORTS_CLEANUP_TOGGLE, value);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isScanningReportsCleanupEnabled() {
		return getCleanupToggle(REPORTS_CLEANUP_TOGGLE);
	}

	public void setScanningReportsMaxAge(long value) {
		setMaxAge(REPORTS_MAX_AGE, value);
	}

	@Override
	@Transactional(readOnly = true)
	public long getScanningReportsMaxAge() {
		return getMaxAge(REPORTS_MAX_AGE);
	}

	// Booleans are stored as the strings "true" and "false" that Boolean.toString produces.
	private void setCleanupToggle(final String propertyName, final boolean value) {
		dbOperations.updatePmsProperties(ImmutableMap.of(propertyName, Boolean.toString(value)));
	}

	// A missing property yields false; any stored text other than "true", ignoring case, also
	// parses to false.
	private boolean getCleanupToggle(final String propertyName) {
		final String value = dbOperations.getPmsProperty(propertyName);
		return (value != null) ? Boolean.parseBoolean(value) : DEFAULT_CLEANUP_TOGGLE;
	}

	// Zero or negative values are rejected before anything is stored, so the stored max age is
	// always positive when written through here.
	private void setMaxAge(final String propertyName, final long value) {
		if (value <= 0) {
			throw new IllegalArgumentException();
		}
		dbOperations.updatePmsProperties(ImmutableMap.of(propertyName, Long.toString(value)));
	}

	// Returns 180 when the property is missing, and passes 180 as the fallback for a value
	// parseLongIfValid does not accept.
	private long getMaxAge(final String propertyName) {
		final String value = dbOperations.getPmsProperty(propertyName);
		return (value != null) ? LongUtils.parseLongIfValid(value, DEFAULT_MAX_AGE) : DEFAULT_MAX_AGE;
	}

	// The report link is kept only if the referenced report still exists, so the stored alert
	// never points at a missing report id here.
	public long insertAlert(final long domainId, final Alert alert) {
		return insertAlert(domainId, alert, getLinkedReportIfAvailable(alert));
	}

	// Returns the alert's report id only when exactly one reports row has that id; a null id or no
	// match gives null.
	private Long getLinkedReportIfAvailable(Alert alert) {
		final Long reportId = alert.getReportId();
		if (reportId != null) {
			if (JdbcUtils.queryForInt(dbOperations, "SELECT COUNT(1) FROM reports WHERE id = ?", reportId) == 1) {
				return reportId;
			}
		}
		return null;
	}

	// The id is drawn from the ALERT_ID sequence before the insert, so the same id can key the
	// infection_alerts row. After the alert row comes its infection row, if any, then the cache
	// event, then the id is returned.
	public long insertAlert(final long domainId, final Alert alert, final Long reportId) {
		final Integer oidId = oidDictionary.getKey(alert.getOid());
		final long alertId = sequenceRepository.next(SequenceRepository.Sequence.ALERT_ID);
		insertIntoAlertTable.execute(FCollections.asMap(
				entry("id", alertId),
				entry("domain_id", domainId),
				entry("oid_id", oidId),
				entry("severity", alert.getSeverity().getLevel()),
				entry("time", alert.getTime()),
				entry("message_params", JsonUtils.toJson(alert.getMessageParams())),
				entry("non_localized_message", (alert.getNonLocalizedMessage())),
				entry("user_name", alert.getUserName()),
				entry("trap_count", alert.getTrapCount()),
				entry("report_id", reportId),
				entry("ack", alert.isAck())));
		insertInfectionAlerts(Collections.singletonMap(alertId, alert));
		eventPublisher.publishEvent(new RecentAlertsCacheEvent(Collections.singletonList(new NewAlert(domainId, alert))));
		return alertId;
	}

	// Mono.create runs its lambda on each subscription, so every subscription emits a new
	// NewHostMessage. SUPPORTS joins a caller's transaction if present; the reactor handler then
	// writes through insertAlert.
	@Transactional(propagation = Propagation.SUPPORTS)
	public Mono<Long> insertAlert(final Host host, final Alert alert, final long time) {
		return Mono.create(sink -> alertReactor.emit(new NewHostMessage<>(host, alert, time, sink)));
	}

	// Builds one batch row per alert with a sequence id, then runs the batch, the infection rows
	// and a single cache event for the whole list. report_id comes straight from the alert,
	// without the existence check that the single-alert insert makes.
	public void insertAlerts(final long domainId, final List<Alert> alerts) {
		List<Object[]> args = new ArrayList<>();
		List<NewAlert> newAlerts = new ArrayList<>(alerts.size());
		// LinkedHashMap keeps the input order, so infection rows are batched in the same order as
		// the alerts.
		final Map<Long, Alert> alertIdToAlert = new LinkedHashMap<>(FCollections.getHashMapCapacity(alerts.size()));
		for (Alert alert : alerts) {
			long alertId = sequenceRepository.next(SequenceRepository.Sequence.ALERT_ID);
			Integer oidId = oidDictionary.getKey(alert.getOid());
			args.add(new Object[]{alertId,
					domainId,
					oidId,
					alert.getSeverity().getLevel(),
					alert.getTime(),
					JsonUtils.toJson(alert.getMessageParams()),
					alert.getNonLocalizedMessage(),
					alert.getUserName(),
					alert.getTrapCount(),
					alert.getReportId(),
					alert.isAck()});
			newAlerts.add(new NewAlert(domainId, alert));
			alertIdToAlert.put(alertId, alert);
		}
		final String sqlInsertAlerts =
				"INSERT INTO alerts" +
						" (id, domain_id, oid_id, severity, time, message_params, non_localized_message," +
						" user_name, trap_count, report_id, ack) VALUES (?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?)";
		dbOperations.batchUpdate(sqlInsertAlerts, args);
		insertInfectionAlerts(alertIdToAlert);
		eventPublisher.publishEvent(new RecentAlertsCacheEvent(newAlerts));
	}

	// Adds an infection_alerts row for each alert flagged as an infection alert or whose oid maps
	// to an InfectionAlert; all other alerts are skipped. Values come from the alert's
	// InfectionData when present, otherwise from the matching InfectionAlert. The infection name
	// is cut to at most 255 characters.
	private void insertInfectionAlerts(final Map<Long, Alert> alertIdToAlert) {
		final List<Object[]> args = new ArrayList<>();
		for (Map.Entry<Long, Alert> entry : alertIdToAlert.entrySet()) {
			final Alert alert = entry.getValue();
			final InfectionAlert infectionAlert = InfectionAlert.isInfectionAlert(alert.getOid());
			if (!alert.isInfectionAlert() && infectionAlert == null) {
				continue;
			}
			final long alertId = entry.getKey();
			final Optional<InfectionData> infectionData = alert.getInfectionData();
			args.add(new Object[]{alertId,
					infectionData
							.map(infection -> ObjectType.getObjectTypeByAlertClass(infection).getId())
							.orElseGet(() -> infectionAlert.getObjectType().getId()),
					infectionData
							.map(InfectionData::infectionObject)
							.orElseGet(() -> infectionAlert.getObjectDescription(alert.getMessageParams())),
					org.apache.commons.lang3.StringUtils.substring(infectionData
							.map(InfectionData::infectionName)
							.orElseGet(() -> infectionAlert.getInfectionName(alert.getMessageParams())), 0, 255),
					infectionAlert != null
							? infectionAlert.getActionPerformed(alert.getMessageParams()).getId()
							: ActionPerformed.resolveFromInfectionAction(alert.getAction()).getId()});
		}
		dbOperations.batchUpdate("INSERT INTO infection_alerts" +
				" (alert_id, object_type, object_description, infection_name, action_performed)" +
				" VALUES (?, ?, ?, ?, ?)", args);
	}

	// Emits the whole list as one NewHostMessages; the sink completes empty once insertAlerts
	// finishes for that host.
	@Transactional(propagation = Propagation.SUPPORTS)
	public Mono<Void> insertAlerts(final Host host, final List<Alert> alerts, final long time) {
		return Mono.create(sink -> alertsReactor.emit(new NewHostMessages<>(host, alerts, time, sink)));
	}

	// Returns the database-generated id; unlike the alert inserts, this path publishes no event.
	public long insertScanningReport(final long domainId, final ScanningReport report) {
		final Integer oidId = oidDictionary.getKey(report.getOid());
		return insertIntoReportsTable.executeAndReturnKey(FCollections.asMap(
				entry("domain_id", domainId),
				entry("oid_id", oidId),
				entry("severity", report.getSeverity().getLevel()),
				entry("time", report.getTime()),
				entry("description", report.getDescription()),
				entry("user_name", report.getUserName()),
				entry("body", report.getBody()),
				entry("encoding", report.getEncoding()),
				entry("ack", report.isAck()))).longValue();
	}

	// The returned Mono yields the generated report id once the reactor batch containing this
	// report is written.
	@Transactional(propagation = Propagation.SUPPORTS)
	public Mono<Long> insertScanningReport(final Host host, final ScanningReport report, final long time) {
		return Mono.create(sink -> scanningReportReactor.emit(new NewHostMessage<>(host, report, time, sink)));
	}

	// Holds the host and the sink that the reactor handlers complete or fail. Building an instance
	// records time as the host's last connection time, which happens when the Mono is subscribed.
	public abstract static class NewHostMessageBase<R> implements LastConnectionTimeUpdateSource {
		final Host host;
		final MonoSink<R> sink;

		NewHostMessageBase(Host host, long time, MonoSink<R> sink) {
			this.host = host;
			this.sink = sink;
			host.setLastConnectionTime(time);
		}

		@Override
		public LastConnectionTimeUpdate getLastConnectionTimeUpdate() {
			return new LastConnectionTimeUpdate(host);
		}

		void fail(final Throwable e) {
			sink.error(e);
		}

		/**
		 * The debug check skips building log arguments when debug logging is off.
		 */
		void backpressured(final String type, final RetryLaterException e, final Logger logger) {
			final boolean debugEnabled = logger.isDebugEnabled();
			if (debugEnabled) {
				logger.debug("New {} for host with identity=\"{}\" was backpressured", type, host.getHostIdentity());
			}
			sink.error(e);
		}
	}

	// Carries one message to be inserted; id stays null until insertHostMessages stores the
	// generated id, and complete sends that id to the sink.
	public static final class NewHostMessage<T extends HostMessage> extends NewHostMessageBase<Long> implements Entity<Long> {
		final T hostMessage;

		private Long id;

		NewHostMessage(Host host, T hostMessage, long time, MonoSink<Long> sink) {
			super(host, time, sink);
			this.hostMessage = hostMessage;
		}

		@Override
		public Long getId() {
			return id;
		}

		void complete() {
			sink.success(id);
		}
	}

	// Carries a list of messages for one host. getId always returns null because no single id
	// exists, and complete signals success without a value.
	public static final class NewHostMessages<T extends HostMessage> extends NewHostMessageBase<Void> implements Entity<Long> {
		final List<T> hostMessages;

		NewHostMessages(Host host, List<T> hostMessages, long time, MonoSink<Void> sink) {
			super(host, time, sink);
			this.hostMessages = hostMessages;
		}

		@Override
		public Long getId() {
			return null;
		}

		void complete() {
			sink.success();
		}
	}

}
