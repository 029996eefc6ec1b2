package com.telteno.common.db.tree;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.util.NotFoundException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Reads node paths of a tree table with {@code id} and {@code node_path} columns. A node path lists
 * the ids from the root down, each followed by "/", e.g. "/1/25/" for node 25 under root 1.
 */
public class TreeRepository {

    /**
     * Also accepted as an optional trailing separator when parsing a path.
     */
    private static final char SEPARATOR = '/';

    protected final JdbcOperations jdbcOperations;
    protected final String tableName;

    /**
     * @param tableName concatenated into the SQL, so it must be a fixed, known name
     */
    public TreeRepository(final JdbcOperations jdbcOperations, final String tableName) {
        this.jdbcOperations = Objects.requireNonNull(jdbcOperations);
        this.tableName = Objects.requireNonNull(tableName);
    }

    /**
     * @throws NotFoundException if there is no node with the id
     */
    public String getNodePath(final long nodeId) {
        return getNodePathIfExists(nodeId).orElseThrow(() -> new NotFoundException("Cannot find node: " + nodeId));
    }

    public Optional<String> getNodePathIfExists(final long nodeId) {
        final List<String> nodePaths = jdbcOperations.queryForList(
                "SELECT node_path FROM " + tableName + " WHERE id = ?", String.class, nodeId);
        // Only the first row is used if the id matches several. A null node_path gives an empty
        // Optional, so getNodePath then throws NotFoundException.
        return nodePaths.isEmpty() ? Optional.empty() : Optional.ofNullable(nodePaths.get(0));
    }

    /**
     * Node id to node path of the given nodes; nodes that do not exist are left out unless
     * nodeMustExist is set.
     *
     * @throws NotFoundException if nodeMustExist is set and some node does not exist
     */
    public Map<Long, String> getNodePaths(final Set<Long> nodeIds, final boolean nodeMustExist) {
        // Twice the size keeps the map under the default 0.75 load factor, so it does not resize
        // while filling.
        final Map<Long, String> nodePaths = new HashMap<>(nodeIds.size() * 2);
        new NamedParameterQuerySplitter(() -> new NamedParameterJdbcTemplate(jdbcOperations)).query(
                "SELECT id, node_path FROM " + tableName + " WHERE id IN (:ids)", "ids", nodeIds,
                rs -> {
                    nodePaths.put(rs.getLong(1), rs.getString(2));
                });
        // Map keys are ids from the set, so fewer entries than requested ids means some node was
        // not found.
        if (nodeMustExist && nodePaths.size() != nodeIds.size()) {
            final Set<Long> missingIds = new HashSet<>(nodeIds);
            missingIds.removeAll(nodePaths.keySet());
            throw new NotFoundException("Cannot find nodes: " + missingIds);
        }
        return nodePaths;
    }

    /**
     * The last id of the path, e.g. 25 for "/1/25/".
     */
    protected long getNodeIdFromNodePathAsLong(final String nodePath) {
        try {
            // For "/1/25/": end is 5, the last '/' before index 4 is at 2, so start is 3 and "25"
            // is parsed. "/1/25" gives the same. An empty path fails on charAt, and "/" fails on
            // parsing "", both as IllegalArgumentException.
            final int end = nodePath.charAt(nodePath.length() - 1) == SEPARATOR ? nodePath.length() - 1 : nodePath.length();
            final int start = nodePath.lastIndexOf(SEPARATOR, end - 1) + 1;
            return Long.parseLong(nodePath.substring(start, end));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid node path: " + nodePath, e);
        }
    }
}
