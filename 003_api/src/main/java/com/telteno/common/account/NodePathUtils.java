package com.telteno.common.account;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Node paths list the ids from the root down, each followed by "/", e.g. "1/25/" for domain 25
 * under root 1. The root has nesting level 0.
 */
public final class NodePathUtils {

    private static final char SEPARATOR = '/';

    private NodePathUtils() {
    }

    /**
     * No ids gives the empty string; (1, 25) gives "1/25/".
     */
    public static String createNodePath(final long... ids) {
        final StringBuilder path = new StringBuilder();
        for (final long id : ids) {
            path.append(id).append(SEPARATOR);
        }
        return path.toString();
    }

    /**
     * The path of a child of the node with the given path; an empty or null parent path gives a
     * root path.
     */
    public static String createChildNodePath(final String parentPath, final long childId) {
        // With null taken as empty, createChildNodePath(null, 1) gives "1/".
        final String parent = parentPath == null ? "" : parentPath;
        return parent + childId + SEPARATOR;
    }

    public static String createNodePath(final String parentPath, final long id) {
        return createChildNodePath(parentPath, id);
    }

    public static List<Long> extractIdsAsList(final String nodePath) {
        final List<Long> ids = new ArrayList<>();
        // split drops the trailing empty part, and a leading "/" only adds an empty part that is
        // skipped. A part that is not a number throws NumberFormatException.
        for (final String part : nodePath.split(String.valueOf(SEPARATOR))) {
            if (!part.isEmpty()) {
                ids.add(Long.parseLong(part));
            }
        }
        return ids;
    }

    public static Set<Long> extractIdsAsSet(final String nodePath) {
        // The linked set keeps the root-first order and drops repeated ids.
        return new LinkedHashSet<>(extractIdsAsList(nodePath));
    }

    /**
     * The ids of the ancestors only, root first.
     */
    public static List<Long> extractAscendantIdsAsList(final String nodePath) {
        final List<Long> ids = extractIdsAsList(nodePath);
        // "1/25/7/" gives [1, 25]. A root path gives an empty list, and the copy is independent of
        // the list of ids.
        return ids.isEmpty() ? ids : new ArrayList<>(ids.subList(0, ids.size() - 1));
    }

    public static long extractNodeId(final String nodePath) {
        final List<Long> ids = extractIdsAsList(nodePath);
        // An empty path or "/" has no ids, so it has no node id.
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("Invalid node path: " + nodePath);
        }
        return ids.get(ids.size() - 1);
    }

    public static Optional<Long> extractParentId(final String nodePath) {
        final List<Long> ids = extractIdsAsList(nodePath);
        // A root path such as "1/" has no parent.
        return ids.size() < 2 ? Optional.empty() : Optional.of(ids.get(ids.size() - 2));
    }

    public static boolean hasParent(final String nodePath) {
        return extractParentId(nodePath).isPresent();
    }

    public static boolean isRoot(final String nodePath) {
        // An empty path has no ids, so it is not a root.
        return extractIdsAsList(nodePath).size() == 1;
    }

    public static int nodeNestingLevel(final String nodePath) {
        // The empty path gives 0, like the root; "1/25/" gives 1.
        return Math.max(extractIdsAsList(nodePath).size() - 1, 0);
    }
}
