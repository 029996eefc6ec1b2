/*
 * Keeps the applications reported for each host in a shared dictionary keyed by digest, plus a
 * link table saying which domain holds which dictionary entry. updateApplications does not write
 * anything itself. It wraps each report in an UnknownApplications item and emits it into the
 * Reactor. The reactor hands batches to updateUnknownApplications, then settles each caller's Mono
 * through the success, error and backpressure callbacks wired in the constructor. Per host, the
 * stored links are compared with the report: changed entries are updated, unreported ones
 * unlinked, and new digests linked or inserted. Reads match domains by node path prefix, so a
 * domain covers its whole subtree.
 */
package com.telteno.fspms.service.app;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.commons.java.spring.remoting.streaming.RowMappingListSerializer;
import com.telteno.fspms.api.app.Application;
import com.telteno.fspms.api.app.ApplicationService;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.domain.LastConnectionTimeUpdateSource;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

@Service("applicationService")
@Transactional
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ApplicationServiceImpl implements ApplicationService {

    /**
     * One shared instance is handed to every backpressured caller, so its stack trace is the one
     * captured when the class was initialised.
     */
    private static final RetryLaterException RETRY_UNKNOWN_APPLICATIONS_LATER_EXCEPTION =
            new RetryLaterException("Maximum number of concurrent unknown application updates is exceeded");

    private final DbOperations dbOperations;

    private final TreeRepository treeRepository;

    private final SequenceRepository sequenceRepository;

    private final Reactor<UnknownApplications> reactor;

    public ApplicationServiceImpl(DbOperations dbOperations,
                                  TreeRepository treeRepository,
                                  SequenceRepository sequenceRepository,
                                  Reactor<UnknownApplications> reactor) {
        this.dbOperations = dbOperations;
        this.treeRepository = treeRepository;
        this.sequenceRepository = sequenceRepository;
        this.reactor = reactor;
        // Registered before the service can emit anything: process does the database work,
        // onSuccess and onError settle the queued sinks, and onBackpressure rejects items.
        reactor.process(this::updateUnknownApplications);
        reactor.onSuccess(this::unknownApplicationsUpdated);
        reactor.onError(this::unknownApplicationsFailedToUpdate);
        reactor.onBackpressure(UnknownApplications::backpressured);
    }

    @Override
    @Transactional(readOnly = true)
    public void getUnknownApplications(long domainId, OutputStream output) {

        // The LIKE with this path plus '%' matches the domain itself and every domain whose path
        // starts with it.
        String nodePath = treeRepository.getNodePath(domainId);
        Map<Long, Integer> applicationToDomains = new HashMap<>();

        // Builds application id to number of linked domains in the subtree; for example,
        // application 7 linked in domains 3 and 5 gives the entry 7 to 2.
        dbOperations.query("SELECT COUNT(domain_id), application_id FROM applications JOIN domain_tree ON applications.domain_id = domain_tree.id WHERE node_path LIKE CONCAT (?, '%') GROUP BY application_id",
                (RowCallbackHandler) rs -> applicationToDomains.put(rs.getLong(2), rs.getInt(1)),
                nodePath);

        // Each dictionary row becomes an Application whose domainCount is looked up in the map
        // filled above.
        RowMappingListSerializer<Application> serializer =
                new RowMappingListSerializer<>(output, (rs, rowNum)  -> {
                    long id = rs.getLong(1);
                    return Application.Builder.application()
                            .id(id)
                            .domainCount(applicationToDomains.get(id))
                            .digest(rs.getString(2))
                            .exeName(rs.getString(3))
                            .version(rs.getString(4))
                            .publisher(rs.getString(5))
                            .description(rs.getString(6))
                            .build();
                });

        // Skipped when the subtree links no applications, so no empty IN list is sent.
        if (!applicationToDomains.isEmpty()) {
            dbOperations.getNamedParameterJdbcOperations().query(
                    "SELECT id, digest, exe_name, version, publisher, description " +
                            "FROM application_dictionary WHERE id IN (:ids)",
                    ImmutableMap.of("ids", applicationToDomains.keySet()),
                    serializer
            );
        }

        // Runs in every case, including when no rows were streamed, so the output is finalised.
        serializer.finish();

    }

    @Override
    public List<Long> getDomainsForApplication(long applicationId, long domainId) {
        String nodePath = treeRepository.getNodePath(domainId);

        return dbOperations.queryForList(
                "SELECT domain_id FROM applications JOIN domain_tree ON applications.domain_id = domain_tree.id WHERE node_path LIKE CONCAT (?, '%') AND application_id = ?",
                Long.class, nodePath, applicationId);
    }

    /**
     * SUPPORTS starts no transaction here, because the writes happen later inside the reactor. The
     * emit runs only when the returned Mono is subscribed. The Mono then completes once the batch
     * holding this report succeeds, and errors if the batch fails or the item is backpressured.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    public Mono<Void> updateApplications(final Host host,
                                 final List<Application> applications,
                                 long time) {
        // The time becomes the host's last connection time inside the UnknownApplications
        // constructor.
        return Mono.create(sink -> reactor.emit(new UnknownApplications(host, applications, time, sink)));
    }

    private void updateUnknownApplications(List<UnknownApplications> unknownApplications) {
        // Items are applied in turn with the host id used as the domain id; an exception from one
        // item stops the remaining ones and propagates to the reactor.
        unknownApplications.forEach(app -> updateHostUnknownApplications(app.host.getId(), app.applications));
    }

    private void updateHostUnknownApplications(
            long domainId,
            List<Application> applications) {

        // Both lists are only filled during the scan and are executed as batches once the scan and
        // the inserts are done.
        List<Object[]> updateArgs = new ArrayList<>();
        List<Object[]> deleteArgs = new ArrayList<>();
        // When two reported applications share a digest, the later one is kept.
        Map<String, Application> digestToNewApp = applications.stream()
                .collect(Collectors.toMap(Application::getDigest, Function.identity(), (first, second) -> second));

        // Every row removes its digest from digestToNewApp, so after the scan the map holds only
        // reported digests not yet linked to this domain.
        dbOperations.query(
                "SELECT id, digest, exe_name, version, publisher, description FROM applications " +
                        "JOIN application_dictionary ON applications.application_id = application_dictionary.id WHERE domain_id = ?",
                (RowCallbackHandler) rs -> {
                    long id = rs.getLong("id");
                    String digest = rs.getString("digest");
                    Application newApp = digestToNewApp.remove(digest);

                    // A matched row produces an update only if a field differs. For example,
                    // stored version "1.0" against reported "1.1" adds one row: exe name, "1.1",
                    // publisher, description, id.
                    if (newApp != null) {
                        String oldExeName = rs.getString("exe_name");
                        String oldVersion = rs.getString("version");
                        String oldPublisher = rs.getString("publisher");
                        String oldDescription = rs.getString("description");

                        if (ObjectUtils.notEqual(oldExeName, newApp.getExeName()) ||
                                ObjectUtils.notEqual(oldVersion, newApp.getVersion()) ||
                                ObjectUtils.notEqual(oldPublisher, newApp.getPublisher()) ||
                                ObjectUtils.notEqual(oldDescription, newApp.getDescription())) {
                            updateArgs.add(new Object[] {newApp.getExeName(), newApp.getVersion(),
                                    newApp.getPublisher(), newApp.getDescription(), id});
                        }
                    } else {
                        // Linked but no longer reported: only this domain's link is removed, and
                        // the dictionary entry stays.
                        deleteArgs.add(new Object[] {domainId, id});
                    }
                }, domainId);

        // Must follow the scan, which has already stripped the digests linked here from the map.
        insertNewApplications(domainId, digestToNewApp);

        if (!deleteArgs.isEmpty()) {
            dbOperations.batchUpdate("DELETE FROM applications WHERE domain_id = ? AND application_id = ?", deleteArgs);
        }

        if (!updateArgs.isEmpty()) {
            // The dictionary is shared, so this changes the entry for every domain that links it.
            dbOperations.batchUpdate("UPDATE application_dictionary SET exe_name = ?, version = ?, publisher = ?, description = ? WHERE id = ?", updateArgs);
        }
    }

    @VisibleForTesting
    void insertNewApplications(long domainId, Map<String, Application> digestToNewApp) {
        // Mutates the caller's map: digests already in the dictionary are removed from it, so only
        // unseen digests get new dictionary rows. For example, with reported digests a and b, and
        // a stored under id 10, the domain is linked to 10. Digest b gets the next sequence id,
        // say 42, plus a dictionary row and a link to 42.
        if (!digestToNewApp.isEmpty()) {
            // The returned list starts with a link for each existing digest; links for newly
            // created ids are appended to it below.
            List<Object[]> applicationsInsertArgs = dbOperations.getNamedParameterJdbcOperations().query(
                    "SELECT id, digest FROM application_dictionary WHERE digest IN (:digests)",
                    ImmutableMap.of("digests", digestToNewApp.keySet()), (resultSet, i) -> {
                        digestToNewApp.remove(resultSet.getString(2));
                        return new Object[]{domainId, resultSet.getLong(1)};
                    });
            List<Object[]> dictionaryInsertArgs = digestToNewApp.values().stream()
                    .map(newApp -> {
                        // One sequence call per new digest, done inside the map so each dictionary
                        // row and its link share the same id.
                        long id = sequenceRepository.next(SequenceRepository.Sequence.APPLICATION_ID);
                        applicationsInsertArgs.add(new Object[]{domainId, id});
                        return new Object[]{id, newApp.getDigest(), newApp.getExeName(), newApp.getVersion(),
                                newApp.getPublisher(), newApp.getDescription()};
                    })
                    .collect(Collectors.toList());
            // The dictionary rows are inserted before the links, so no link names an id that is
            // not yet in the dictionary.
            dbOperations.batchUpdate("INSERT INTO application_dictionary (id, digest, exe_name, version, publisher, description) VALUES (?, ?, ?, ?, ?, ?)",
                    dictionaryInsertArgs);
            dbOperations.batchUpdate("INSERT  INTO applications (domain_id, application_id) VALUES (?, ?)", applicationsInsertArgs);
        }
    }

    @VisibleForTesting
    void deleteUnusedApplications(List<Long> ids) {
        // Deletes only the listed ids that no domain links anymore; the subquery checks links for
        // the listed ids only.
        dbOperations.getNamedParameterJdbcOperations().update(
                "DELETE FROM application_dictionary WHERE id IN (:ids) AND id NOT IN " +
                        "(SELECT application_id FROM applications WHERE application_id IN (:ids))",
                ImmutableMap.of("ids", ids));
    }

    /**
     * Completes the Mono of every report in the successfully processed batch.
     */
    private void unknownApplicationsUpdated(List<UnknownApplications> unknownApplications) {
        unknownApplications.forEach(UnknownApplications::complete);
    }

    /**
     * Fails every report in the batch with the same error, because the whole batch is settled
     * together.
     */
    private void unknownApplicationsFailedToUpdate(List<UnknownApplications> unknownApplications, Throwable e) {
        unknownApplications.forEach(apps -> apps.fail(e));
    }

    /**
     * One host's report waiting in the reactor. Its id is the host id, and its last connection
     * update is built from the host whose time the constructor sets.
     */
    public static final class UnknownApplications implements Entity<Long>, LastConnectionTimeUpdateSource {

        private final Host host;
        private final List<Application> applications;
        private final MonoSink<Void> sink;

        UnknownApplications(Host host, List<Application> applications, long time, MonoSink<Void> sink) {
            this.host = host;
            // Writes the time into the caller's Host object as a side effect of building the item.
            host.setLastConnectionTime(time);
            this.applications = applications;
            this.sink = sink;
        }

        @Override
        public Long getId() {
            return host.getId();
        }

        void complete() {
            sink.success();
        }

        void fail(Throwable e) {
            sink.error(e);
        }

        /**
         * Logs at debug level only when enabled, then fails the caller's Mono with the shared
         * retry-later exception.
         */
        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Saving unknown applications for host with identity=\"{}\" was backpressured",
                        host.getHostIdentity());
            }
            fail(RETRY_UNKNOWN_APPLICATIONS_LATER_EXCEPTION);
        }

        @Override
        public LastConnectionTimeUpdate getLastConnectionTimeUpdate() {
            return new LastConnectionTimeUpdate(host);
        }

    }

}
