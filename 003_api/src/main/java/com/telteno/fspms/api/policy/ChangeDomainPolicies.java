/*
 * Collects pending policy changes for one domain and runs them later against a PolicyService. Each
 * fluent setter wraps the domain id, oid and arguments in a serializable Change lambda and appends
 * it to that oid's list; the service is not called until apply. apply runs the changes one by one
 * and rethrows any RuntimeException as ChangeDomainPoliciesException carrying the domain id and
 * oid. Equality and hashing compare the captured lambdas through ObjectUtils and leave out
 * captured arguments of this class's own type, which every lambda holds because it reads domainId.
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.fspms.api.domain.operation.DomainReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class ChangeDomainPolicies implements DomainReference, Serializable {

    private static final long serialVersionUID = 3751544059276772820L;

    /**
     * Sole way to create an instance; the batch starts with no changes.
     */
    public static ChangeDomainPolicies policiesOf(long domainId) {
        return new ChangeDomainPolicies(domainId);
    }

    private final long domainId;

    /**
     * A HashMap, so the order in which oids are visited is unspecified; within one oid, changes
     * keep the order they were added in.
     */
    private final Map<String, List<Change>> changes = new HashMap<>();

    private ChangeDomainPolicies(long domainId) {
        this.domainId = domainId;
    }

    public ChangeDomainPolicies setSettingValue(String oid, String value) {
        return addChange(oid, policyService -> policyService.setSettingValue(domainId, oid, value));
    }

    public ChangeDomainPolicies resetSettingValue(String oid) {
        return addChange(oid, policyService -> policyService.resetSettingValue(domainId, oid));
    }

    public ChangeDomainPolicies setLockedOnClient(String oid, boolean value) {
        return addChange(oid, policyService -> policyService.setLockedOnClient(domainId, oid, value));
    }

    public ChangeDomainPolicies resetLockedOnClient(String oid) {
        return addChange(oid, policyService -> policyService.resetLockedOnClient(domainId, oid));
    }


    public ChangeDomainPolicies addTableRows(String oid, PolicyTableRow... rows) {
        return addChange(oid, policyService -> policyService.addTableRows(domainId, oid, rows));
    }

    public ChangeDomainPolicies updateTableRows(String oid,
            Collection<String> oldRowIds, Collection<PolicyTableRow> newRows
    ) {
        return addChange(oid, policyService -> policyService
                .updateTableRows(domainId, oid, oldRowIds, newRows));
    }

    public ChangeDomainPolicies resetTableRows(String oid, String... rowIds) {
        return addChange(oid, policyService -> policyService.resetTableRows(domainId, oid, rowIds));
    }

    /**
     * The list is created on the first change for an oid, so every list in the map holds at least
     * one change; repeating a call adds a second change and does not replace the first.
     */
    private ChangeDomainPolicies addChange(String oid, Change change) {
        final List<Change> forOid = changes.computeIfAbsent(oid, k -> new ArrayList<>());
        forOid.add(change);
        return this;
    }

    public long getDomainId() {
        return domainId;
    }

    /**
     * Lists are only created when a change is added, so an empty map means no changes at all.
     */
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    // Applies every change, wrapping failures with the domain id and oid they belong to.
    public void apply(PolicyService policyService) {
        // Each change is bound to an error mapper for its own oid and runs in sequence; the first
        // failure ends the stream, so later changes are skipped and earlier ones are not undone
        // here.
        changes.entrySet().stream().flatMap(entry -> entry.getValue().stream()
                .map(c -> withErrorHandling(c, createErrorMapper(entry.getKey()))))
                .forEach(c -> c.apply(policyService));
    }

    private Function<RuntimeException, ChangeDomainPoliciesException> createErrorMapper(String oid) {
        return e -> new ChangeDomainPoliciesException(domainId, oid, e);
    }

    /**
     * The wrapper is itself a Change, so callers treat wrapped and plain changes alike; only
     * RuntimeException is translated, and the original becomes the cause.
     */
    private Change withErrorHandling(Change change, Function<RuntimeException, ChangeDomainPoliciesException> errorMapper) {
        return policyService -> {
            try {
                change.apply(policyService);
            } catch (RuntimeException e) {
                throw errorMapper.apply(e);
            }
        };
    }

    @Override
    public Set<Long> getDomainIds() {
        // A batch always addresses exactly one domain.
        return Collections.singleton(domainId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeDomainPolicies)) {
            return false;
        }
        final ChangeDomainPolicies that = (ChangeDomainPolicies) o;
        // Flattens both maps' lists in map iteration order and compares them position by position,
        // then also requires the same oid key set.
        return Objects.equals(domainId, that.domainId)
                && lambdaListsEqual(allChangesAsList(this.changes.values()), allChangesAsList(that.changes.values()))
                && Objects.equals(changes.keySet(), that.changes.keySet());
    }

    private List<Change> allChangesAsList(Collection<List<Change>> values) {
        return values.stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * True only for equal sizes with no index where the lambdas differ; for example, two lists of
     * size 2 whose entries at index 1 differ produce a present findAny, so the result is false.
     */
    private static boolean lambdaListsEqual(List<Change> l1, List<Change> l2) {
        final int size = l1.size();
        return size == l2.size() && !IntStream.range(0, size)
                .filter(i -> !ObjectUtils.lambdasEqualExcludingArgsOfType(l1.get(i), l2.get(i),
                        new Class<?>[]{ChangeDomainPolicies.class}))
                .findAny().isPresent();
    }

    @Override
    public int hashCode() {
        // Combines the domain id, the per-lambda hashes in the same flattened order that equals
        // uses, and the oid key set.
        return Objects.hash(domainId,
                Arrays.hashCode(changes.values().stream().flatMap(Collection::stream)
                        .mapToInt(c -> ObjectUtils.lambdaHashCodeExcludingArgsOfType(c, ChangeDomainPolicies.class))
                        .toArray()),
                changes.keySet());
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * Serializable, so that the lambdas in the changes map can be serialized along with the
     * object.
     */
    @FunctionalInterface
    private interface Change extends Serializable {
        void apply(PolicyService policyService);
    }

    /**
     * Thrown by apply; getOid tells which oid's change failed.
     */
    public static final class ChangeDomainPoliciesException extends RuntimeException {

        private final long domainId;
        private final String oid;

        public ChangeDomainPoliciesException(long domainId, String oid, Throwable cause) {
            super("Failed to apply domain changes [domainId = " + domainId + ", oid = " + oid + "]", cause);
            this.domainId = domainId;
            this.oid = oid;
        }

        public long getDomainId() {
            return domainId;
        }

        public String getOid() {
            return oid;
        }

        @Override
        public String toString() {
            return ObjectUtils.reflectionToString(this);
        }
    }
}
