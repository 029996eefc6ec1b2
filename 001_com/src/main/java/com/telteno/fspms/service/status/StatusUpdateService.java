package com.telteno.fspms.service.status;

import com.telteno.common.lang.Entity;
import com.telteno.common.status.StatusData;
import com.telteno.common.status.StatusUpdater;
import com.telteno.commons.java.spring.transaction.TransactionExtensionsKt;
import com.telteno.fsa.ad.ldap.ObjectGuid;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.HostNameUtils;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.domain.rule.ImportRules;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.api.status.KeepCachedOidsService;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostStatusData;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.domain.LastConnectionTimeUpdateSource;
import com.telteno.fspms.domain.StatusUpdatedEvent;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.service.adrules.UnmanagedHostsStorage;
import com.telteno.fspms.service.policy.PoliciesImpl;
import com.telteno.fspms.status.ChangedStatusCallback;
import com.telteno.fspms.status.HostPropertiesTableUpdater;
import com.telteno.fspms.status.StatusUpdaterProvider;
import com.telteno.fspms.utils.reactive.Reactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

/**
 * This service is responsible for storing hosts into database and
 * update their statuses. It executes operations in batches.
 *
 * <p>The system guarantees that status is first updated and then notifies as soon as transaction
 * is committed.
 */
@Service
public class StatusUpdateService {

    /**
     * One shared instance is given to every backpressured sink, so its stack trace says nothing
     * about the individual call.
     */
    private static final RetryLaterException RETRY_LATER_EXCEPTION =
            new RetryLaterException("Maximum number of concurrent status updates is exceeded");

    private final ImportRules importRules;
    private final UnmanagedHostsStorage unmanagedHostsStorage;
    protected final DomainTree domainTree;
    private final StatusUpdaterProvider statusUpdaterProvider;
    private final EventSender eventSender;
    private final ApplicationEventPublisher eventPublisher;
    private final Reactor<HostStatus> reactor;
    private final KeepCachedOidsService keepCachedOidsService;
    private final PoliciesImpl policies;
    private final DbOperations dbOperations;

    public StatusUpdateService(ImportRules importRules,
                               UnmanagedHostsStorage unmanagedHostsStorage,
                               DomainTree domainTree, StatusUpdaterProvider statusUpdaterProvider,
                               EventSender eventSender, ApplicationEventPublisher eventPublisher,
                               Reactor<HostStatus> reactor, KeepCachedOidsService keepCachedOidsService,
                               PoliciesImpl policies, DbOperations dbOperations) {
        this.importRules = importRules;
        this.unmanagedHostsStorage = unmanagedHostsStorage;
        this.domainTree = domainTree;
        this.statusUpdaterProvider = statusUpdaterProvider;
        this.eventSender = eventSender;
        this.eventPublisher = eventPublisher;
        this.reactor = reactor;
        this.keepCachedOidsService = keepCachedOidsService;
        this.policies = policies;
        this.dbOperations = dbOperations;

        // Callbacks are wired in the constructor so they are in place before any status can be
        // emitted.
        reactor.process(this::process);
        reactor.onEmission(HostStatus::emitted);
        reactor.onBackpressure(HostStatus::backpressured);
        reactor.onSuccess(hostStatuses -> hostStatuses.forEach(HostStatus::saved));
        reactor.onError((hostStatuses, e) -> hostStatuses.forEach(s -> s.failed(e)));
    }

    /**
     * Stores data for given host into database. If a host is not registered yet, it gets
     * registered in appropriate place on the domain tree.
     *
     * Returned Mono signals that the status was accepted for processing.
     *
     * @param host host
     * @param statusData host status
     * @param connectionTime connection time
     * @return signal about accepted status
     */
    public Mono<Void> update(Host host, StatusData statusData, long connectionTime) {
        return Mono.create(sink -> reactor.emit(new HostStatus(host, statusData, connectionTime,
                sink, false)));
    }

    /**
     * Stores data for given host into database. If a host is not registered yet, it gets
     * registered in appropriate place on the domain tree.
     *
     * Returned Mono signals about successful status saving.
     *
     * @param host host
     * @param statusData host status
     * @param connectionTime connection time
     * @return signal about successful status save
     */
    public Mono<Void> updateAwait(Host host, StatusData statusData, long connectionTime) {
        return Mono.create(sink -> reactor.emit(new HostStatus(host, statusData, connectionTime,
                sink, true)));
    }

    /**
     * Status data is completed before coalescing, so merging works on values already filled from
     * stored status and the computed values.
     */
    private void process(List<HostStatus> statusesWithDuplicates) {
        findHostsRegisteredMeanwhile(statusesWithDuplicates);
        updateStatusData(statusesWithDuplicates);

        Collection<HostStatus> statuses = coalesceStatuses(statusesWithDuplicates);
        // Order matters: parents must be found before registration places new hosts, registration
        // must happen before status save so hosts have ids, and pending moves rely on parents set
        // by findParents.
        findParents(statuses);
        deleteFromUnmanagedHosts(statuses);
        registerHosts(statuses);
        updateStatus(statuses);
        importPendingHosts(statuses);
        updateRevision(statuses);
        boolean policyCountersIncreased = increasePolicyCounters(statuses);

        // Listeners and the MIB versions event are told only after commit, so they never see data
        // that could still roll back; hosts registered in this batch are left out of the event.
        TransactionExtensionsKt.runAfterCommit(() -> {
            List<HostStatusData> updatedStatuses = new ArrayList<>(statuses.size());
            statuses.forEach(status -> {
                if (!status.needsRegistration()) {
                    updatedStatuses.add(new HostStatusData(status.host.getId(), status.statusData));
                }
            });
            if (!updatedStatuses.isEmpty()) {
                eventPublisher.publishEvent(new StatusUpdatedEvent(updatedStatuses));
            }
            if (policyCountersIncreased) {
                eventSender.sendLater(EventType.MIB_VERSIONS_UPDATED);
            }
        });
    }

    /**
     * A status that arrived before its host was registered by an earlier batch takes the stored
     * host, so the host is not registered again.
     */
    private void findHostsRegisteredMeanwhile(List<HostStatus> statuses) {
        Map<String, List<HostStatus>> identityToStatuses = statuses.stream()
                .filter(HostStatus::needsRegistration)
                .collect(Collectors.groupingBy(HostStatus::getHostIdentity));
        if (!identityToStatuses.isEmpty()) {
            dbOperations.getNamedParameterJdbcOperations().query(
                    "SELECT id, parent_id, host_identity FROM domain_tree WHERE host_identity IN (:identities)",
                    Map.of("identities", identityToStatuses.keySet()),
                    (RowCallbackHandler) rs -> {
                        long id = rs.getLong(1);
                        Long parentId = (Long) rs.getObject(2);
                        identityToStatuses.get(rs.getString(3)).forEach(status -> status.registered(id, parentId));
                    });
        }
    }

    /**
     * Updates or generates status for every host. We have two cases here:
     * <ul>
     * <li>Regular status update. In this case only a few fields are updated. Others must be
     * obtained from domain status.</li>
     * <li>Full status update. In this case only the received fields must be updated. Other fields
     * are appeared to be not set.</li>
     * </ul>
     *
     * @param statuses collection of statuses to update or generate
     */
    void updateStatusData(List<HostStatus> statuses) {
        statuses.forEach(status -> {
            StatusUpdater statusUpdater = statusUpdaterProvider.getStatusUpdater(status);

            StatusData statusData = status.statusData;
            // A copy, so the incoming status object is not changed when missing and computed
            // values are added.
            Map<String, String> oidToValueMap = new HashMap<>(statusData.getOidToValueMap());

            // Missing values are looked up from stored status only for hosts that already exist in
            // the domain tree.
            if (!status.needsRegistration()) {
                Set<String> missingOids = statusUpdater.getMissingStatusOids(statusData);
                if (!missingOids.isEmpty()) {
                    oidToValueMap.putAll(domainTree.getStatusInfo(status.host.getId(), missingOids));
                }
            }

            ComputableStatusHelper.addComputableStatuses(oidToValueMap);
            if (statusData.isFullStatus()) {
                // A full status always carries the host identity, even if the agent did not send
                // it.
                oidToValueMap.put("1.3.6.1.4.1.2213.11.2.90.9", status.host.getIdentity());
            }

            status.statusData = new StatusData(oidToValueMap, statusData.getOidToTableMap(),
                    statusData.isFullStatus());
            status.host.setDisplayName(HostNameUtils.getDisplayName(oidToValueMap));
        });
    }

    /**
     * Finds host statuses that correspond to the same pms agent and merges them into a single
     * item. The statuses are merged one by one in the order of their arrival.
     * A full status replaces everything merged before it for the same registered host; the
     * statuses of a host not registered yet add up, as it has nothing stored to replace.
     * Statuses of a not registered host are taken only once a full status for it has been received.
     *
     * @param statusesWithDuplicates statuses that may contain the same pms agent
     * @return coalesced statuses
     */
    private Collection<HostStatus> coalesceStatuses(List<HostStatus> statusesWithDuplicates) {
        // Insertion order keeps the first arrival order of each host across the batch.
        Map<String, HostStatus> identityToStatus = new LinkedHashMap<>();
        Set<String> receivedFullStatus = new HashSet<>();

        statusesWithDuplicates.forEach(hostStatus -> {
            boolean fullStatus = hostStatus.statusData.isFullStatus();
            String hostIdentity = hostStatus.getHostIdentity();

            if (fullStatus) {
                receivedFullStatus.add(hostIdentity);
            }

            // For an unregistered host, partial statuses before its first full status in the batch
            // are dropped; later ones merge on top of it.
            if (!hostStatus.needsRegistration() || receivedFullStatus.contains(hostIdentity)) {
                identityToStatus.merge(hostIdentity, hostStatus,
                        (hostStatus1, hostStatus2) -> {
                            StatusData statusData1 = hostStatus1.statusData;
                            StatusData statusData2 = hostStatus2.statusData;

                            if (statusData2.isFullStatus() && !hostStatus2.needsRegistration()) {
                                // If full status of a registered host is received, drop the previous one
                                return hostStatus2;
                            }

                            // Later values overwrite earlier ones key by key; tables are replaced
                            // whole per oid, not merged row by row.
                            Map<String, String> oidToValueMap =
                                    new HashMap<>(statusData1.getOidToValueMap());
                            Map<String, List<String[]>> oidToTableMap =
                                    new HashMap<>(statusData1.getOidToTableMap());
                            oidToValueMap.putAll(statusData2.getOidToValueMap());
                            oidToTableMap.putAll(statusData2.getOidToTableMap());

                            StatusData mergedStatusData = new StatusData(oidToValueMap,
                                    oidToTableMap, statusData1.isFullStatus() ||
                                    statusData2.isFullStatus());

                            hostStatus2.host.setDisplayName(HostNameUtils.getDisplayName(oidToValueMap));

                            // The merged entry has no sink and awaitSaved is false, so the merged
                            // status signals nothing; the original statuses keep their own sinks
                            // through the reactor callbacks.
                            return new HostStatus(hostStatus2.host, mergedStatusData,
                                    hostStatus2.getConnectionTime(), null, false);
                        });
            }
        });

        return identityToStatus.values();
    }

    /**
     * Finds new parent ids for hosts that are not registered or still pending.
     * Found parent ids are passed to host statuses using calls to {@link HostStatus#setNewParentId}.
     *
     * @param statuses collection of statuses to search parents for
     */
    private void findParents(Collection<HostStatus> statuses) {
        List<Pair<Host, Consumer<Long>>> hostsAndParentIdConsumers =
                statuses.stream()
                        .filter(HostStatus::lookingForParent)
                        .map(this::prepareForRulesMatching)
                        .collect(Collectors.toList());

        // Rule matching is skipped entirely when no host needs a parent.
        if (!hostsAndParentIdConsumers.isEmpty()) {
            importRules.findParentIds(hostsAndParentIdConsumers);
        }
    }

    private Pair<Host, Consumer<Long>> prepareForRulesMatching(HostStatus hostStatus) {
        return Pair.of(hostStatus
                        .fillHostWithStatusValues()
                        .fillHostWithOperatingSystem()
                        .fillHostWithCustomProperties(),
                hostStatus::setNewParentId);
    }

    private void deleteFromUnmanagedHosts(Collection<HostStatus> statuses) {
        // Newly registering hosts that carry an AD GUID are removed from the unmanaged hosts list;
        // hosts without the GUID value are ignored.
        ObjectGuid[] guids = statuses.stream()
                .filter(HostStatus::needsRegistration)
                .map(HostStatus::getAdGuid)
                .filter(Objects::nonNull)
                .toArray(ObjectGuid[]::new);

        if (guids.length > 0) {
            unmanagedHostsStorage.deleteHosts(guids);
        }
    }

    /**
     * Adds not registered hosts to the domain tree.
     * The domains go to the places specified by {@link HostStatus#setNewParentId}.
     * If a <code>null</code> parent id was passed for a host, the latter is counted as pending host.
     *
     * @param statuses collection of statuses for hosts to register
     */
    private void registerHosts(Collection<HostStatus> statuses) {
        AddDomains.Builder newDomains = AddDomains.Builder.newDomains();
        statuses.stream()
                .filter(HostStatus::needsRegistration)
                .forEach(hostStatus -> hostStatus.addTo(newDomains));

        if (newDomains.isNotEmpty()) {
            domainTree.register(newDomains.build());
        }
    }

    /**
     * Updates status info on all hosts in the collection.
     *
     * @param statuses collection of statuses of hosts to save
     */
    void updateStatus(Collection<HostStatus> statuses) {
        statuses.forEach(status ->
                statusUpdaterProvider.getStatusUpdater(status).status(status.host, status.statusData));
    }

    /**
     * Moves pending hosts for which a parent has been found to that parent.
     *
     * @param statuses collection of statuses of hosts to handle
     */
    private void importPendingHosts(Collection<HostStatus> statuses) {
        MoveDomains.Builder domainsToMove = MoveDomains.Builder.domainsToMove();
        statuses.stream()
                .filter(HostStatus::pendingFoundParent)
                .forEach(status -> status.addTo(domainsToMove));

        if (domainsToMove.isNotEmpty()) {
            domainTree.importPending(domainsToMove.build());
        }
    }

    /**
     * Only registered hosts record changed oids, so hosts registered in this batch never trigger a
     * revision update here.
     */
    private void updateRevision(Collection<HostStatus> statuses) {
        Set<Integer> cachedStatusOidIds = keepCachedOidsService.getCachedStatusOidIds();

        long[] domainIds = statuses.stream()
                .filter(status -> status.needsRevisionUpdate(cachedStatusOidIds))
                .mapToLong(status -> status.host.getId())
                .toArray();

        if (domainIds.length > 0) {
            domainTree.updateRevision(domainIds);
        }
    }

    /**
     * Increases policy counters (MIB versions) for changed hosts.
     *
     * @param statuses collection of statuses of hosts to increase policy counters for
     * @return {@code true} if at least one counter was increased
     */
    private boolean increasePolicyCounters(Collection<HostStatus> statuses) {
        List<Long> hostIds = statuses.stream()
                .filter(HostStatus::needsPolicyCounterUpdate)
                .map(status -> status.host.getId())
                .collect(Collectors.toList());

        if (hostIds.isEmpty()) {
            return false;
        }

        // Returns true only when some host reported changed MIB versions; this drives the
        // after-commit event.
        policies.increasePolicyCounters(selection -> hostIds.forEach(selection::addHost));
        return true;

    }

    /**
     * Represents host for which status update may be executed.
     */
    public static final class HostStatus implements Entity<Long>, ChangedStatusCallback, LastConnectionTimeUpdateSource {

        final Host host;
        StatusData statusData;
        /**
         * Null for statuses built by coalescing; those are never emitted, so their sink callbacks
         * do not run.
         */
        private final MonoSink<Void> sink;
        /**
         * Whether the host was already registered when the status arrived, or by an earlier batch
         * before the status was processed.
         */
        private boolean registered;
        /**
         * Whether the host has no parent domain yet.
         */
        private boolean pending;
        private final Set<Integer> changedOidIds = new HashSet<>();
        private boolean someMibVersionsChanged;
        private final boolean awaitSaved;

        HostStatus(Host host, StatusData statusData, long connectionTime, MonoSink<Void> sink,
                   boolean awaitSaved) {
            this.host = host;
            this.statusData = statusData;
            this.sink = sink;
            this.awaitSaved = awaitSaved;
            host.setLastConnectionTime(connectionTime);
            this.registered = host.isRegistered();
            // A host with no parent counts as pending until addTo or a move assigns one.
            this.pending = host.getParent() == null;
        }

        @Override
        public Long getId() {
            // Null until the host has been given an id, e.g. before registration.
            return host.isIdAssigned() ? host.getId() : null;
        }

        String getHostIdentity() {
            return host.getIdentity();
        }

        long getConnectionTime() {
            return host.getLastConnectionTime();
        }

        boolean needsRegistration() {
            return !registered;
        }

        /**
         * Takes the host registered by an earlier batch. The host has stored values now, so the
         * status, full as that of a host not known on arrival, only updates the values it carries.
         */
        void registered(long id, Long parentId) {
            host.initId(id);
            if (parentId != null) {
                setNewParentId(parentId);
            }
            registered = true;
            pending = parentId == null;
            statusData = new StatusData(statusData.getOidToValueMap(), statusData.getOidToTableMap(), false);
        }

        /**
         * @return whether the host requires searching for its parent domain
         */
        boolean lookingForParent() {
            // Registered hosts still pending also go through rule matching, so they can be moved
            // once a rule matches.
            return !registered || pending;
        }

        /**
         * @return whether rule search has finished for the host
         *     and new parent has been found
         */
        boolean pendingFoundParent() {
            // True only if this status started pending and rule matching has since set a parent.
            return pending && host.getParent() != null;
        }

        ObjectGuid getAdGuid() {
            String guid = statusData.getOidToValueMap().get("1.3.6.1.4.1.2213.11.2.90.70");
            return (guid != null) ? new ObjectGuid(guid) : null;
        }

        @Override
        public LastConnectionTimeUpdate getLastConnectionTimeUpdate() {
            // Unregistered hosts give no connection time update; they have no id yet.
            if (registered) {
                return new LastConnectionTimeUpdate(host.getId(), getConnectionTime());
            } else {
                return null;
            }
        }

        /**
         * Stores found parent id in the host.
         *
         * @param newParentId found parent id
         */
        void setNewParentId(Long newParentId) {
            // Only the id is set on the parent; a null id means no parent was found.
            if (newParentId == null) {
                return;
            }
            Domain parent = CompositeDomain.compositeDomain().id(newParentId).build();
            host.initParent(parent);
        }

        /**
         * Updates status values in host.
         * @return this to go forward with fluent api
         */
        HostStatus fillHostWithStatusValues() {
            host.setStatusInfo(statusData.getOidToValueMap());
            return this;
        }

        /**
         * Updates operation system info in host.
         * @return this to go forward with fluent api
         */
        HostStatus fillHostWithOperatingSystem() {
            OperatingSystem os = HostPropertiesTableUpdater.resolveOperatingSystem(statusData.getOidToValueMap());
            host.setOperatingSystem(os);
            return this;
        }

        /**
         * Updates user custom properties linked with host.
         * @return host with all its properties
         */
        Host fillHostWithCustomProperties() {
            List<String[]> customPropertiesTable =
                    statusData.getOidToTableMap().get("1.3.6.1.4.1.2213.11.2.90.80");

            if (customPropertiesTable != null) {
                host.setCustomProperties(customPropertiesTable);
            }
            return host;
        }

        /**
         * Configures builder to add current host to its parent domain.
         * @param newDomains domain builder to configure
         */
        void addTo(AddDomains.Builder newDomains) {
            Domain parent = host.getParent();
            newDomains.host(host).childOf(parent);
            // Recomputed so a host registered without a parent stays pending.
            pending = (parent == null);
        }

        /**
         * Configures builder to move current host to its parent domain.
         * @param domainsToMove domain builder to configure
         */
        void addTo(MoveDomains.Builder domainsToMove) {
            domainsToMove.host(host).moveTo(host.getParent());
        }

        @Override
        public void statusValueChanged(Integer oidId, String value) {
            // Changes on hosts that were not registered on arrival are not tracked.
            if (registered) {
                changedOidIds.add(oidId);
            }
        }

        @Override
        public void someMibVersionsChanged() {
            if (registered) {
                someMibVersionsChanged = true;
            }
        }

        boolean needsRevisionUpdate(Set<Integer> activeOidIds) {
            return someMibVersionsChanged || oidsChanged(activeOidIds);
        }

        private boolean oidsChanged(Set<Integer> activeOidIds) {
            // Copies the cached set so retainAll does not alter the shared one.
            Set<Integer> oidIds = new HashSet<>(activeOidIds);
            oidIds.retainAll(changedOidIds);
            return !oidIds.isEmpty();
        }

        boolean needsPolicyCounterUpdate() {
            return someMibVersionsChanged;
        }

        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                if (needsRegistration()) {
                    logger.debug("Registering new host with identity=\"{}\" was backpressured", getHostIdentity());
                } else {
                    logger.debug("Updating status for host with identity=\"{}\" domainId={} was backpressured",
                            getHostIdentity(), host.getId());
                }
            }
            // Always signals retry, whether or not the caller awaits saving.
            sink.error(RETRY_LATER_EXCEPTION);
        }

        void emitted() {
            // Callers of update are released as soon as the status is queued; updateAwait callers
            // wait for saved or failed instead.
            if (!awaitSaved) {
                sink.success();
            }
        }

        void saved() {
            if (awaitSaved) {
                sink.success();
            }
        }

        void failed(Throwable e) {
            // Errors after emission reach only awaiting callers; the others were already told
            // success.
            if (awaitSaved) {
                sink.error(e);
            }
        }

    }

}
