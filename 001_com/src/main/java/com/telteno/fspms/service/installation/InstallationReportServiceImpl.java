/*
 * Stores installation reports in the installation_reports table, keyed by a lowercase UUID string.
 * createInstallations inserts rows holding only a UUID and a timestamp. saveInstallationResult
 * later fills in report_json, and getInstallationReports reads back the rows that have one.
 * Existence checks and result saves are not handled per call. Each returns a Mono whose sink is
 * wrapped and emitted to a Reactor, and the handlers registered in the constructor take lists of
 * these wrappers, then complete or fail each sink. A backpressured item's sink gets a shared
 * RetryLaterException.
 */
package com.telteno.fspms.service.installation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.installation.InstallationReport;
import com.telteno.fspms.api.installation.InstallationReportService;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.notification.NotificationAspect;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

/**
 * Service for retrieving and saving installation reports.
 *
 */
@Service("installationReportService")
@Transactional
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class InstallationReportServiceImpl implements InstallationReportService {

    /**
     * These are static instances, so every backpressured caller receives the same exception
     * object. Its stack trace is the one captured when the class was initialized, not one from the
     * caller.
     */
    private static final RetryLaterException RETRY_VALIDATION_LATER_EXCEPTION
            = new RetryLaterException("Maximum number of installation validation queries is exceeded");

    private static final RetryLaterException RETRY_INSTALLATION_RESULT_LATER_EXCEPTION
            = new RetryLaterException("Maximum number of installation results is exceeded");

    private final DbOperations dbOperations;
    private final Clock clock;
    private final Reactor<InstallationValidationQuery> installationValidationReactor;
    private final Reactor<InstallationResult> installationResultReactor;

    /**
     * Create an installation reports service.
     */
    public InstallationReportServiceImpl(
            final DbOperations dbOperations,
            final Clock clock,
            final Reactor<InstallationValidationQuery> installationValidationReactor,
            final Reactor<InstallationResult> installationResultReactor) {
        this.dbOperations = dbOperations;
        this.clock = clock;
        this.installationValidationReactor = installationValidationReactor;
        this.installationResultReactor = installationResultReactor;

        // The handlers are registered in the constructor, before this bean can emit anything. The
        // backpressure handlers are method references taking a Logger, so the reactor supplies one
        // along with each rejected item.
        installationValidationReactor.process(this::verifyInstallations);
        installationValidationReactor.onBackpressure(InstallationValidationQuery::backpressured);
        // saveResults only records a found flag per result. Sinks are completed afterwards in
        // resultsSaved, or in resultsFailedToSave all fail with the same error.
        installationResultReactor.process(this::saveResults);
        installationResultReactor.onSuccess(this::resultsSaved);
        installationResultReactor.onError(this::resultsFailedToSave);
        installationResultReactor.onBackpressure(InstallationResult::backpressured);
    }

    @Override
    public List<String> createInstallations(final int count) {
        // A count of zero gives an empty list and an empty batch. A negative count makes
        // Stream.limit throw IllegalArgumentException. UUID.toString yields lowercase text, which
        // matches the lowercasing applied on every lookup.
        final List<String> installationUuids = Stream
                .generate(UUID::randomUUID)
                .map(UUID::toString)
                .limit(count)
                .collect(Collectors.toList());
        // All rows inserted by one call share this single timestamp.
        final Long currentTime = clock.millis();

        dbOperations.batchUpdate(
                "INSERT INTO installation_reports (installation_uuid, timestamp) VALUES (?, ?)",
                installationUuids.stream()
                        .map(uuid -> new Object[]{uuid, currentTime})
                        .collect(Collectors.toList()));

        return installationUuids;
    }

    @Override
    @Transactional(readOnly = true)
    public List<InstallationReport> getInstallationReports(final List<String> installationUuids) {
        // UUIDs are lowercased so they match the stored form. Rows created but never reported have
        // no report_json and are skipped, so the result can be shorter than the input, and without
        // ORDER BY its order is not the input order.
        Objects.requireNonNull(installationUuids);
        return dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT report_json FROM installation_reports "
                        + "WHERE installation_uuid IN (:uuids) "
                        + "AND report_json IS NOT NULL",
                FCollections.asMap(FCollections.entry("uuids", FCollections.normalizeNullOrEmptyToNull(
                        installationUuids.stream().map(StringUtils::toLowerCase).collect(Collectors.toList())))
                ),
                String.class)
                .stream()
                .map(InstallationReportServiceImpl::parseReportJson)
                .collect(Collectors.toList());
    }

    private static InstallationReport parseReportJson(final String reportJson) {
        try {
            return JsonUtils.fromJson(reportJson, InstallationReport.class);
        } catch (JsonProcessingException e) {
            // Stored JSON that fails to parse aborts the whole read with an unchecked exception
            // wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public Mono<Void> verifyInstallationExists(final String uuid) {
        // Mono.create runs its lambda on each subscription. So nothing is emitted until someone
        // subscribes, and every subscription emits a new query.
        return Mono.create(sink -> installationValidationReactor.emit(new InstallationValidationQuery(uuid, sink)));
    }

    private void verifyInstallations(final List<InstallationValidationQuery> queries) {
        // Queries are grouped by lowercase id, so duplicate UUIDs within one batch share a single
        // lookup and all of them are answered.
        final Map<String, List<InstallationValidationQuery>> uuidsToQueries
                = Maps.newHashMapWithExpectedSize(queries.size());
        queries.forEach(query -> uuidsToQueries.computeIfAbsent(query.getId(), k -> new ArrayList<>()).add(query));

        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT installation_uuid FROM installation_reports WHERE installation_uuid IN (:uuids)",
                ImmutableMap.of("uuids", uuidsToQueries.keySet()),
                (RowCallbackHandler) rs -> {
                    final String uuid = rs.getString(1);
                    // Each UUID the query finds is removed after its queries succeed. Only the
                    // missing UUIDs are left for the notFound pass below.
                    uuidsToQueries.get(uuid).forEach(InstallationValidationQuery::found);
                    uuidsToQueries.remove(uuid);
                });

        // Every query whose UUID the SELECT did not return fails with NotFoundException.
        uuidsToQueries.values().forEach(l -> l.forEach(InstallationValidationQuery::notFound));
    }

    @NotificationAspect.TriggerInstallationReportsUpdatedEvent
    @Transactional(propagation = Propagation.SUPPORTS)
    public Mono<Void> saveInstallationResult(final InstallationReport report) {
        return Mono.create(sink -> installationResultReactor.emit(new InstallationResult(report, sink)));
    }

    private void saveResults(final List<InstallationResult> results) {
        // Every row updated in this batch gets the same timestamp.
        final long timestamp = clock.millis();

        final int[] updatedRows = dbOperations.batchUpdate(
                "UPDATE installation_reports SET report_json = ?, timestamp = ? "
                        + "WHERE installation_uuid = ?",
                results.stream()
                        .map(result -> new Object[]{
                                JsonUtils.toJson(result.report),
                                timestamp,
                                result.getId()
                        })
                        .collect(Collectors.toList()));

        // updatedRows[i] belongs to results.get(i) because the batch arguments were built in list
        // order. A count of 0 means no row has that UUID, so the result is later completed as not
        // found.
        IntStream.range(0, updatedRows.length).forEach(i -> results.get(i).found(updatedRows[i] > 0));
    }

    private void resultsSaved(final List<InstallationResult> results) {
        results.forEach(InstallationResult::complete);
    }

    private void resultsFailedToSave(final List<InstallationResult> results, final Throwable e) {
        results.forEach(r -> r.fail(e));
    }

    /**
     * Pairs a lowercased UUID with the caller's sink. getId is the key that verifyInstallations
     * groups by.
     */
    public static final class InstallationValidationQuery implements Entity<String> {
        private final String uuid;
        private final MonoSink<Void> sink;

        InstallationValidationQuery(final String uuid, final MonoSink<Void> sink) {
            // The UUID is lowercased so it matches the UUID.toString form that createInstallations
            // stores.
            this.uuid = StringUtils.toLowerCase(uuid);
            this.sink = sink;
        }

        @Override
        public String getId() {
            return uuid;
        }

        void found() {
            sink.success();
        }

        void notFound() {
            sink.error(new NotFoundException("Installation with uuid=\"" + uuid + "\" cannot be found"));
        }

        void backpressured(final Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Validating installation with uuid=\"{}\" was backpressured", uuid);
            }
            sink.error(RETRY_VALIDATION_LATER_EXCEPTION);
        }
    }

    public static final class InstallationResult implements Entity<String> {
        private final InstallationReport report;
        private final MonoSink<Void> sink;
        /**
         * Defaults to false. If saveResults never sets it, complete reports the installation as
         * not found.
         */
        private boolean found;

        InstallationResult(final InstallationReport report, final MonoSink<Void> sink) {
            this.report = report;
            this.sink = sink;
        }

        @Override
        public String getId() {
            // Recomputed from the report on every call and lowercased to match the stored UUIDs.
            return StringUtils.toLowerCase(report.getInstallationUuid());
        }

        void found(final boolean found) {
            this.found = found;
        }

        void complete() {
            if (found) {
                sink.success();
            } else {
                sink.error(new NotFoundException("Installation with uuid=\"" + getId() + "\" cannot be found"));
            }
        }

        void fail(final Throwable e) {
            sink.error(e);
        }

        void backpressured(final Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Saving installation result with uuid=\"{}\" was backpressured", report.getInstallationUuid());
            }
            sink.error(RETRY_INSTALLATION_RESULT_LATER_EXCEPTION);
        }
    }
}
