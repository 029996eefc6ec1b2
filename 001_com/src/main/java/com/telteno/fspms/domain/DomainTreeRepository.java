/*
 * Repository for the domain_tree table, built on the generic TreeRepository. The class-level
 * MANDATORY propagation makes callers supply a running transaction; the scheduled cleanup
 * overrides this with its own annotation. It maps domain ids to node paths and expands ids into
 * descendant host ids through node-path prefix queries. It also caches the root domain's node path
 * and periodically trims the deleted_domains history. Queries over id lists go through a
 * NamedParameterQuerySplitter.
 */
package com.telteno.fspms.domain;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.domain.DomainNodeType;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.users.BuiltinUser;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class DomainTreeRepository extends TreeRepository {

    /**
     * Default number of revisions of deleted-domain history kept behind the current revision.
     */
    private static final long NUMBER_OF_HISTORY_REVISIONS_STORED = 10000L;

    private final DbOperations dbOperations;
    private final long storedRevisionsCount;
    private final NamedParameterQuerySplitter querySplitter;
    /**
     * Lazily cached; a null result is not cached, so the query repeats until a root path is found.
     */
    private volatile String rootNodePath;

    @Inject
    public DomainTreeRepository(DbOperations dbOperations) {
        this(dbOperations, NUMBER_OF_HISTORY_REVISIONS_STORED);
    }

    public DomainTreeRepository(DbOperations dbOperations, long storedRevisionsCount) {
        super(dbOperations, "domain_tree");
        this.dbOperations = dbOperations;

        this.storedRevisionsCount = storedRevisionsCount;

        querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
    }

    /**
     * @return node path of master's root domain.
     */
    public String getRootNodePath() {
        if (rootNodePath == null) {
            rootNodePath = queryRootNodePath(queryRootNodeId());
        }
        return rootNodePath;
    }

    @Override
    public Map<Long, String> getNodePaths(final Set<Long> nodeIds, final boolean nodeMustExist) {
        final List<String> nodePaths = new ArrayList<>();
        querySplitter.query(
            "SELECT node_path FROM " + tableName + " WHERE id IN (:domain_ids)",
            "domain_ids",
            nodeIds.isEmpty() ? null : nodeIds,
            rs -> nodePaths.add(rs.getString(1))
        );

        final int domainCount = nodeIds.size();
        // 1.5 times the id count keeps the map under the 0.75 load factor; for example, 10 ids ask
        // for 15, rounded up to 16 buckets with a resize threshold of 12.
        final Map<Long, String> domainIdsToNodePaths = new HashMap<>(domainCount + domainCount / 2);

        for (final String nodePath : nodePaths) {
            // The map key is parsed back from each returned path rather than read as a column.
            domainIdsToNodePaths.put(getNodeIdFromNodePathAsLong(nodePath), nodePath);
        }

        // Counts are compared, so with nodeMustExist false, missing ids are simply absent from the
        // map; with true, the exception names every missing id.
        if (nodeMustExist && domainIdsToNodePaths.size() != nodeIds.size()) {
            final Set<Long> missingDomainIds = new HashSet<>(nodeIds);

            missingDomainIds.removeAll(domainIdsToNodePaths.keySet());

            throw new NotFoundException("Cannot find domains: " + missingDomainIds);
        }

        return domainIdsToNodePaths;
    }

    @Scheduled(fixedDelayString = "${domainHistoryCleanUpDelay:600000}") // 600 000 = 10 minutes
    @Transactional
    public void cleanDeletedDomainsHistory() {
        // Example: with the sequence at 25000 and the default of 10000, rows with revision up to
        // 15000 are deleted.
        jdbcOperations.update(
            "DELETE FROM deleted_domains WHERE revision <= CURRVAL('domain_tree_revision') - ?",
            storedRevisionsCount
        );
    }

    public long getStoredRevisionsCount() {
        return storedRevisionsCount;
    }

    /**
     * Hosts named directly are included as they are; each domain is expanded to all hosts whose
     * node path starts with its path. The set removes duplicates and is returned unmodifiable. An
     * id that is not found raises NotFoundException.
     */
    public Set<Long> getDescendantHosts(final long... ids) {
        final Pair<List<Long>, List<String>> hostsIdsAndDomainsNodePaths = getHostIdsAndDomainsNodePathsWithoutIntersections(ids);

        final List<Long> descendants = hostsIdsAndDomainsNodePaths.getLeft();

        hostsIdsAndDomainsNodePaths.getRight().forEach(nodePath ->
            descendants.addAll(jdbcOperations.queryForList(
                "SELECT id FROM "
                    + tableName
                    + " WHERE node_path LIKE CONCAT(?, '%') AND node_type = 'HOST'",
                Long.class,
                nodePath
            ))
        );

        return Collections.unmodifiableSet(new HashSet<>(descendants));
    }

    /**
     * Left holds host ids and right holds domain node paths, with no entry lying inside the
     * subtree of another.
     */
    public Pair<List<Long>, List<String>> getHostIdsAndDomainsNodePathsWithoutIntersections(final long... ids) {
        final List<Long> allIds = Arrays.stream(ids).boxed().collect(Collectors.toList());

        final List<Triple<Long, String, DomainNodeType>> allNodes = new ArrayList<>();
        querySplitter.query(
            "SELECT id, node_type, node_path FROM domain_tree WHERE id IN (:domains)",
            "domains",
            allIds,
            (ResultSet rs) -> {
                final Long id = rs.getLong(1);
                final String nodePath = rs.getString(3);
                final DomainNodeType type = DomainNodeType.HOST.getId().equals(rs.getString(2)) ? DomainNodeType.HOST : DomainNodeType.DOMAIN;
                allNodes.add(Triple.of(id, nodePath, type));
            }
        );
        checkAllDomainsFound(allNodes, allIds);

        return filterIntersectionsAndSplit(allNodes);
    }

    private void checkAllDomainsFound(final List<Triple<Long, String, DomainNodeType>> allNodes, final List<Long> allIds) {
        // Because counts are compared, passing the same id twice also throws; for ids 5 and 5 the
        // one row removes the first 5, and the message names [5].
        if (allNodes.size() != allIds.size()) {
            allNodes.stream()
                .map(Triple::getLeft)
                .forEach(allIds::remove);

            throw new NotFoundException("Cannot find domains: " + allIds);
        }
    }

    private Pair<List<Long>, List<String>> filterIntersectionsAndSplit(final List<Triple<Long, String, DomainNodeType>> allNodes) {
        // After sorting by node path, every path that starts with a given path directly follows
        // it, so one remembered prefix is enough. Example: "1/5/", "1/5/12/", "1/6/" keeps "1/5/",
        // skips "1/5/12/" and then starts a new prefix at "1/6/".
        allNodes.sort(Comparator.comparing(Triple::getMiddle));

        final List<String> domainNodePaths = new ArrayList<>();
        final List<Long> hostIds = new ArrayList<>();

        String prefix = null;
        for (final var t : allNodes) {
            final String nodePath = t.getMiddle();
            if (prefix != null && nodePath.startsWith(prefix)) {
                // node inside of the domain in prefix
                continue;
            }
            // new node
            prefix = nodePath;

            if (t.getRight() == DomainNodeType.HOST) {
                hostIds.add(t.getLeft());
            } else {
                domainNodePaths.add(t.getMiddle());
            }
        }

        return Pair.of(hostIds, domainNodePaths);
    }

    private Long queryRootNodeId() {
        // The root domain is the one assigned to the built-in FSPMS user.
        return JdbcUtils.queryForLong(dbOperations,"SELECT domain_id FROM users WHERE id=?", BuiltinUser.FSPMS.getUserId());
    }

    private String queryRootNodePath(final Long rootNodeId) {
        if (rootNodeId != null) {
            final String request = "SELECT node_path FROM " + tableName + " WHERE id = " + rootNodeId;
            return dbOperations.queryForObject(request, String.class);
        } else {
            // With no domain id for that user, there is no root path to report.
            return null;
        }
    }
}
