/*
 * Resolves host lookups by lists of identities, batching concurrent requests through a Reactor so
 * they reach the database together. Each public finder wraps its request in a HostQuery whose
 * MonoSink is signalled later by the batch processor. The processor runs a separate query for each
 * multi-identity request, one shared IN query for all single-identity requests keyed by their
 * identity, and then completes every query in the batch. HostQuery holds the per-request state,
 * the found host and a completed flag, so each sink is signalled at most once, whether by success,
 * not-found, error or backpressure.
 */
package com.telteno.fspms.service.domain;

import com.telteno.common.lang.Entity;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

@Service
public class HostIdentityService {

    private static final Logger logger = LoggerFactory.getLogger("db.reactor");

    /**
     * Shared failure given to every backpressured query.
     */
    private static final RetryLaterException RETRY_LATER_EXCEPTION = new RetryLaterException("Maximum number of concurrent host identity queries is exceeded");

    private final DbOperations dbOperations;
    private final Reactor<HostQuery> reactor;

    public HostIdentityService(
            DbOperations dbOperations,
            Reactor<HostQuery> reactor) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.reactor = Objects.requireNonNull(reactor);

        // queries.forEach(HostQuery::complete) runs right after the two lookups. This works
        // because their Flux.push sources run blocking JDBC calls on the subscribing thread with
        // no scheduler, so all found hosts are already recorded.
        reactor.process(queries -> {
            queries.stream()
                    // Check if there were two or more identities to lookup
                    .filter(r -> r.getIdentities().size() > 1)
                    // Query the DB for each host query separately
                    .forEach(this::findHostByMultipleIdentities);

            // Query the DB for all host queries with a single identity together
            findHostsByUniqueIdentity(queries.stream()
                    .filter(r -> r.getIdentities().size() == 1)
                    .collect(toUniqueIdentityHostQueryMap())
            );
            // Complete all queries with the found host, a new host or a not-found error
            queries.forEach(HostQuery::complete);
        });

        // A batch-level error fails every query in the batch. Queries that are already complete
        // ignore it because fail checks the complete flag.
        reactor.onError((queries, e) -> queries.forEach(q -> q.fail(e)));
        // Queries the reactor rejects are failed with RETRY_LATER_EXCEPTION.
        reactor.onBackpressure(HostQuery::backpressured);
    }

    /**
     * Groups single-identity queries by their only identity, so duplicates share one SQL
     * parameter. For example, queries for "a", "b", "a" give {a:[q1,q3], b:[q2]}. The merge builds
     * a new list because singletonList cannot be added to.
     */
    private Collector<HostQuery, ?, Map<String, List<HostQuery>>> toUniqueIdentityHostQueryMap() {
        return Collectors.toMap(
                HostQuery::getDefaultIdentity, //key
                Collections::singletonList, //value
                (l1, l2) -> Stream.concat(l1.stream(), l2.stream()).collect(Collectors.toList()) //merging function
        );
    }

    public Mono<Host> findHostOrCreate(List<String> identities) {
        return findHost(QueryMode.CREATE, identities);
    }

    public Mono<Host> findImportedHost(List<String> identities) {
        return findHost(QueryMode.IMPORTED, identities);
    }

    public Mono<Host> findManagedHost(List<String> identities) {
        return findHost(QueryMode.MANAGED, identities);
    }

    /**
     * An empty list is rejected here because HostQuery reads the last element as its default
     * identity. Mono.create emits the query only when the Mono is subscribed.
     */
    private Mono<Host> findHost(QueryMode importedOnly, List<String> identities) {
        if (identities.isEmpty()) {
            return Mono.error(HostIdentityException.noIdentitiesException());
        } else {
            return Mono.create(sink -> reactor.emit(new HostQuery(importedOnly, identities, sink)));
        }
    }

    /**
     * Example: identities [x, y], so the default is y. If row x arrives first it is accepted and
     * row y then replaces it; if y comes first, a later x is filtered out. The default identity
     * therefore wins whenever an allowed row has it. A query error fails only this query.
     */
    private void findHostByMultipleIdentities(HostQuery query) {
        queryHosts(query.getIdentities())
                // Skip hosts the query mode does not allow
                .filter(query::allows)
                // The first host found is accepted; after that only a host with the default identity may replace it
                .filter(host -> !query.isHostFound() || host.getHostIdentity().equals(query.getDefaultIdentity()))
                // Record that the host was found
                .doOnNext(query::hostFound)
                .subscribe(host -> { }, query::fail);
    }

    /**
     * One IN query over all distinct identities; each returned row is handed to every query
     * registered under its host_identity.
     */
    private void findHostsByUniqueIdentity(Map<String, List<HostQuery>> uniqueIdentityToHostQueryMap) {
        if (uniqueIdentityToHostQueryMap.isEmpty()) {
            // No hosts to query
            return;
        }
        queryHosts(uniqueIdentityToHostQueryMap.keySet())
                .flatMap(host -> {
                    // host.getHostIdentity is one of the queried identities, i.e. part of the key set
                    List<HostQuery> queries = uniqueIdentityToHostQueryMap.get(host.getHostIdentity());
                    // Logged only when one row satisfies several identical queries.
                    if (logger.isDebugEnabled() && queries.size() > 1) {
                        logger.debug("Resolved {} queries for host with identity=\"{}\"", queries.size(), host.getHostIdentity());
                    }
                    // If several rows share an identity, the last allowed row overwrites the
                    // earlier ones in each query.
                    return Flux.fromIterable(queries)
                            // Filter host queries by the query mode
                            .filter(query -> query.allows(host))
                            .doOnNext(query -> query.hostFound(host));
                }).subscribe(host -> { }, e -> uniqueIdentityToHostQueryMap.values()
                        .forEach(queries -> queries.forEach(query -> query.fail(e))));
    }

    /**
     * Rows are emitted as JDBC reads them. parent_id is read with getObject so a null parent stays
     * null, and policy_counter is read as a string.
     */
    private Flux<Host> queryHosts(Collection<String> identities) {
        return Flux.push(sink -> dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT id, name, parent_id, host_identity, policy_counter " +
                        "FROM domain_tree " +
                        "WHERE host_identity IN (:identities)",
                ImmutableMap.of("identities", identities),
                // Each row is pushed downstream as soon as it is read
                (RowCallbackHandler) rs -> sink.next(foundHost(rs.getLong(1), rs.getString(2), (Long) rs.getObject(3), rs.getString(4), rs.getString(5)))
        ));
    }

    /**
     * A parent is attached only when parent_id is not null; allows() relies on that for IMPORTED
     * queries.
     */
    private Host foundHost(long id, String name, Long parentId, String foundByIdentity, String dbPolicyCounter) {
        Host host = Host.host()
                .id(id)
                .name(name)
                .identity(foundByIdentity)
                .policyCounter(dbPolicyCounter)
                .build();
        if (parentId != null) {
            host.initParent(CompositeDomain.compositeDomain().id(parentId).build());
        }
        return host;
    }

    /**
     * IMPORTED accepts only hosts with a parent, MANAGED accepts any found host, and CREATE also
     * succeeds with a new unsaved host when none is found.
     */
    enum QueryMode {
        IMPORTED,
        MANAGED,
        CREATE
    }

    /**
     * Per-request state shared between the batch steps: the lookups call allows and hostFound,
     * then complete or fail signals the sink once.
     */
    public static final class HostQuery implements Entity<List<String>> {

        private final QueryMode mode;
        private final List<String> identities;
        private final String defaultIdentity;
        private final MonoSink<Host> sink;

        private Host host;
        private boolean complete = false;

        HostQuery(QueryMode mode, List<String> identities, MonoSink<Host> sink) {
            this.mode = mode;
            // Identities are passed through StringUtils.toLowerCase, so map keys and SQL
            // parameters use the normalised form.
            this.identities = identities.stream()
                    .map(StringUtils::toLowerCase)
                    .collect(Collectors.toList());
            this.sink = sink;
            // The default identity is the last one; the caller guarantees the list is non-empty.
            this.defaultIdentity = this.identities.get(identities.size() - 1);
        }

        @Override
        public List<String> getId() {
            return identities;
        }

        boolean allows(Host host) {
            return mode != QueryMode.IMPORTED || host.getParent() != null;
        }

        List<String> getIdentities() {
            return identities;
        }

        String getDefaultIdentity() {
            return defaultIdentity;
        }

        boolean isHostFound() {
            return host != null;
        }

        void hostFound(Host host) {
            this.host = host;
        }

        /**
         * When nothing is found in CREATE mode, the new host carries only the default identity and
         * has no id or parent. In other modes the caller receives a NotFoundException.
         */
        void complete() {
            if (!complete) {
                complete = true;
                if (mode == QueryMode.CREATE || isHostFound()) {
                    if (host == null) {
                        host = Host.host().identity(defaultIdentity).build();
                    }
                    sink.success(host);
                } else {
                    sink.error(new NotFoundException("Host with identities=\"" + identities + "\" cannot be found"));
                }
            }
        }

        /**
         * Ignored if the query already completed, so a late error cannot signal the sink twice.
         */
        void fail(Throwable e) {
            if (!complete) {
                complete = true;
                sink.error(e);
            }
        }

        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Finding host with identities=\"{}\" was backpressured", identities);
            }
            fail(HostIdentityService.RETRY_LATER_EXCEPTION);
        }
    }
}
