/*
 * Serves policy exports to hosts through two reactors. Each caller's export becomes a
 * PolicyExportRequest holding the sink of the caller's Mono and is emitted to the request reactor.
 * That reactor's batch handler exports every request's policy and completes its sink. On success,
 * each request becomes a PolicyExportedEvent on the event reactor, whose handler writes new
 * counters into domain_tree and then tells every listener which domains were exported. Errors and
 * backpressure complete the waiting sinks with an error. The constructor wires all handlers before
 * any request can be emitted.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.lang.Entity;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.policy.OptionalPolicyExport;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.api.policy.PolicyExportedListener;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.domain.LastConnectionTimeUpdateSource;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.policy.PolicyCounterUtils;
import com.telteno.fspms.utils.reactive.Reactor;

import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

@Service
public class PolicyExportService {
    /**
     * One shared instance is handed to every backpressured request, so all such callers receive
     * the same exception object.
     */
    private static final RetryLaterException RETRY_LATER_EXCEPTION = new RetryLaterException("Maximum number of concurrent policy export requests is exceeded");

    private final DbOperations dbOperations;
    private final Clock clock;
    private final Reactor<PolicyExportRequest> policyExportRequestReactor;
    private final Reactor<PolicyExportedEvent> policyExportedEventReactor;
    private final Policies policies;
    private final HostConnectionInfoRepository hostConnectionInfoRepository;
    private final List<PolicyExportedListener> policyExportedListeners;

    public PolicyExportService(DbOperations dbOperations, Clock clock,
                               Reactor<PolicyExportRequest> policyExportRequestReactor,
                               Reactor<PolicyExportedEvent> policyExportedEventReactor,
                               Policies policies, HostConnectionInfoRepository hostConnectionInfoRepository,
                               List<PolicyExportedListener> policyExportedListeners) {
        this.dbOperations = dbOperations;
        this.clock = clock;
        this.policyExportRequestReactor = policyExportRequestReactor;
        this.policyExportedEventReactor = policyExportedEventReactor;
        this.policies = policies;
        this.hostConnectionInfoRepository = hostConnectionInfoRepository;
        this.policyExportedListeners = policyExportedListeners;

        // Handlers take whole lists: process gets a batch of requests, and onError gets the same
        // batch plus the throwable.
        policyExportRequestReactor.process(this::exportPolicies);
        policyExportRequestReactor.onSuccess(this::emitEvents);
        policyExportRequestReactor.onError(this::failedToExportPolicies);
        policyExportRequestReactor.onBackpressure(PolicyExportRequest::backpressured);

        // Events are coalesced by an ordering on their policy counter using
        // POLICY_COUNTER_COMPARATOR; the comparator is the only input this class gives that step.
        policyExportedEventReactor.coalesceKeepingGreatest(Comparator.comparing(PolicyExportedEvent::getPolicyCounter,
                                                                                PolicyCounterUtils.POLICY_COUNTER_COMPARATOR));
        policyExportedEventReactor.process(this::policiesExported);
        policyExportedEventReactor.onBackpressure(PolicyExportedEvent::backpressured);
    }

    /**
     * When both counters are present and equal, nothing is queued: only the last connection time
     * is written and a not-modified result carries the stored counter back. Otherwise a full
     * export is queued.
     */
    public Mono<OptionalPolicyExport> exportPolicyIfChanged(Host host, String clientCounter) {
        String dbCounter = host.getPolicyCounter();
        long lastConnectionTime = clock.millis();
        if (PolicyCounterUtils.countersPresentAndEqual(clientCounter, dbCounter)) {
            hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(host.getId(), lastConnectionTime));
            return Mono.just(OptionalPolicyExport.notModifiedPolicies(dbCounter));
        }

        return exportPolicy(host, clientCounter, false)
            .map(OptionalPolicyExport::updatedPolicies);
    }

    /**
     * Exports the policy of a host after a change of it, so the export gets the next counter.
     */
    public Mono<PolicyExport> exportPolicy(Host host) {
        // A null client counter and changed=true make the private overload derive the next counter
        // from the stored one alone.
        return exportPolicy(host, null, true);
    }

    private Mono<PolicyExport> exportPolicy(Host host, String clientCounter, boolean changed) {
        // Mono.create runs this body once per subscription, so the counter is read and a request
        // emitted only when the caller subscribes; subscribing twice emits two requests.
        return Mono.create(sink -> {
            String dbCounter = host.getPolicyCounter();
            long lastConnectionTime = clock.millis();
            // A change forces an increase of the stored counter; otherwise getNextCounter chooses
            // from the client's and the stored counter.
            String nextCounter = changed ? PolicyCounterUtils.increasePolicyCounter(dbCounter)
                                         : PolicyCounterUtils.getNextCounter(clientCounter, dbCounter);

            // The counter is flagged for a database update only when the chosen counter differs
            // from the stored one; that flag decides later whether the event keeps the counter.
            PolicyExportRequest request = new PolicyExportRequest(host, nextCounter, !nextCounter.equals(dbCounter),
                                                                  lastConnectionTime, sink);
            policyExportRequestReactor.emit(request);
        });
    }

    private void exportPolicies(List<PolicyExportRequest> requests) {
        // An exception thrown by policies.exportPolicy leaves this loop, so requests after it in
        // the list get no export here.
        requests.forEach(request -> request.exportPolicy(policies));
    }

    private void emitEvents(List<PolicyExportRequest> requests) {
        requests.stream()
                .map(PolicyExportedEvent::new)
                .forEach(policyExportedEventReactor::emit);
    }

    private void policiesExported(List<PolicyExportedEvent> events) {
        updateCounters(events);
        firePolicyExported(events);
    }

    /**
     * Only events that kept a counter yield a (counter, id) row. For example, three events where
     * one kept a counter produce one row, and an empty list skips the database call entirely.
     */
    private void updateCounters(List<PolicyExportedEvent> events) {
        List<Object[]> args = events.stream()
                .filter(event -> event.getPolicyCounter() != null)
                .map(event -> new Object[]{event.getPolicyCounter(), event.getId()})
                .collect(Collectors.toList());

        if (!args.isEmpty()) {
            dbOperations.batchUpdate("UPDATE domain_tree SET policy_counter = ? WHERE id = ?",
                                     args);
        }
    }

    private void firePolicyExported(List<PolicyExportedEvent> events) {
        // Every event in the batch contributes its domain id, whether or not its counter changed.
        long[] domainIds = events.stream().mapToLong(PolicyExportedEvent::getDomainId).toArray();
        policyExportedListeners.forEach(l -> l.policyExported(domainIds));
    }

    private void failedToExportPolicies(List<PolicyExportRequest> requests, Throwable e) {
        requests.forEach(r -> r.fail(e));
    }

    /**
     * Carries one pending export: the host, the counter to export with, whether that counter must
     * be stored, the connection time read when the request was made, and the sink completing the
     * caller's Mono.
     */
    public static final class PolicyExportRequest implements Entity<Long> {
        private final Host host;
        private final String policyCounter;
        private final boolean policyCounterUpdateNeeded;
        private final long lastConnectionTime;
        private final MonoSink<PolicyExport> sink;

        PolicyExportRequest(Host host, String policyCounter,
                            boolean policyCounterUpdateNeeded, long lastConnectionTime,
                            MonoSink<PolicyExport> sink) {
            this.host = host;
            this.policyCounter = policyCounter;
            this.policyCounterUpdateNeeded = policyCounterUpdateNeeded;
            this.lastConnectionTime = lastConnectionTime;
            this.sink = sink;
        }

        @Override
        public Long getId() {
            return host.getId();
        }

        void exportPolicy(Policies policies) {
            // The export uses the newly chosen counter, not the one stored on the host.
            sink.success(policies.exportPolicy(host, policyCounter));
        }

        void fail(Throwable e) {
            sink.error(e);
        }

        /**
         * Logs at debug level only, then ends the caller's Mono with the shared retry-later
         * exception.
         */
        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Policy export for host with identity=\"{}\" domainId={} was backpressured",
                             host.getHostIdentity(), host.getId());
            }

            fail(RETRY_LATER_EXCEPTION);
        }
    }

    /**
     * Keeps the counter only when the request flagged it for storing; otherwise the counter is
     * null.
     */
    public static final class PolicyExportedEvent implements Entity<Long>, LastConnectionTimeUpdateSource {
        private final long domainId;
        private final String policyCounter;
        private final long lastConnectionTime;

        PolicyExportedEvent(PolicyExportRequest request) {
            this.domainId = request.getId();
            // The connection time is the one read when the request was created, not when the
            // export finished.
            this.policyCounter = request.policyCounterUpdateNeeded ? request.policyCounter : null;
            this.lastConnectionTime = request.lastConnectionTime;
        }

        @Override
        public Long getId() {
            // A null id marks events that carry no counter to store.
            return policyCounter != null ? domainId : null;
        }

        long getDomainId() {
            return domainId;
        }

        @Override
        public LastConnectionTimeUpdate getLastConnectionTimeUpdate() {
            return new LastConnectionTimeUpdate(domainId, lastConnectionTime);
        }

        String getPolicyCounter() {
            return policyCounter;
        }

        /**
         * There is no sink to fail, so a backpressured event is only logged.
         */
        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Policy exported event for domainId={} was backpressured",
                             domainId);
            }
        }
    }
}
