/*
 * Describes a request to add domains, grouped by the id of the parent each one goes under. The
 * Builder also uses a null key for pending domains. An instance is built either from a ready map,
 * which is rebuilt into a new read-only map, or through the Builder, where each domain(...) or
 * host(...) call is followed by childOf(...) or pending(). getDomainIds returns the parent ids,
 * not the ids of the added domains.
 */
package com.telteno.fspms.api.domain.operation;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class AddDomains implements DomainReference, Serializable {

    private static final long serialVersionUID = -6800511019905483177L;

    private final Map<Long, ? extends List<? extends Domain>> targetIdToDomainMap;

    public AddDomains(Map<Long, ? extends List<? extends Domain>> targetIdToDomainMap) {
        // Each list goes through FCollections.unmodifiableListCopy into a new HashMap, so later
        // puts or removes on the caller's map do not reach this instance.
        this.targetIdToDomainMap = Collections.unmodifiableMap(createDefensiveCopy(targetIdToDomainMap));
    }

    private AddDomains(Builder builder) {
        // The builder's view map is wrapped, not copied, so this instance shares it with the
        // builder. Its values are read-only views of the builder's own lists.
        targetIdToDomainMap = Collections.unmodifiableMap(builder.unmodifiableListsView);
    }

    private Map<Long, ? extends List<? extends Domain>> createDefensiveCopy(Map<Long, ? extends List<? extends Domain>> map) {
        // The initial capacity comes from FCollections.getHashMapCapacity for the source size.
        Map<Long, List<? extends Domain>> defensiveCopy = new HashMap<>(FCollections.getHashMapCapacity(map.size()));
        for (Map.Entry<Long, ? extends List<? extends Domain>> entry : map.entrySet()) {
            defensiveCopy.put(entry.getKey(), FCollections.unmodifiableListCopy(entry.getValue()));
        }
        return defensiveCopy;
    }

    @Override
    public Set<Long> getDomainIds() {
        // The keys are parent ids and can include null for pending entries. The set is a view of
        // the read-only map, so it cannot be changed.
        return targetIdToDomainMap.keySet();
    }

    public Map<Long, ? extends List<? extends Domain>> getParentDomainIdsToChildren() {
        return targetIdToDomainMap;
    }

    public Collection<Domain> getDomains() {
        // Each call builds a new list by flattening every group in the map's iteration order. A
        // domain recorded under two parents appears twice.
        return targetIdToDomainMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddDomains that = (AddDomains) o;

        return targetIdToDomainMap.equals(that.targetIdToDomainMap);
    }

    @Override
    public int hashCode() {
        return targetIdToDomainMap.hashCode();
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }

    /**
     * domain or host selects the current domain, and each childOf or pending call appends it to a
     * group. The selection is kept, so two childOf calls in a row put the same domain under two
     * parents.
     */
    public static final class Builder {

        public static Builder newDomains() {
            return new Builder();
        }

        private final Map<Long, List<Domain>> targetIdToDomainMap = new HashMap<>();
        /**
         * Kept in step with targetIdToDomainMap: for each key it holds a read-only view of the
         * same list, and both are created together inside childOf.
         */
        private final Map<Long, List<Domain>> unmodifiableListsView = new HashMap<>();

        private Domain currentDomain;

        private Builder() {}

        public Builder domain(Domain domain) {
            currentDomain = domain;
            return this;
        }

        public Builder host(Host host) {
            return domain(host);
        }

        public Builder childOf(Long parentId) {
            // The first time a parent id is seen, this creates its list and registers the matching
            // view. The current domain is then appended, and it is null if domain was never
            // called.
            targetIdToDomainMap.computeIfAbsent(parentId, id -> {
                ArrayList<Domain> list = new ArrayList<>();
                unmodifiableListsView.put(id, Collections.unmodifiableList(list));
                return list;
            }).add(currentDomain);
            return this;
        }

        public Builder childOf(Domain parent) {
            // A null parent becomes the null key, the same group that pending uses.
            childOf(parent != null ? parent.getId() : null);
            return this;
        }

        public Builder pending() {
            // The cast selects the Long overload, because a bare null would be ambiguous with
            // childOf(Domain).
            childOf((Long) null);
            return this;
        }

        /**
         * Becomes true after the first childOf or pending call.
         */
        public boolean isNotEmpty() {
            return !targetIdToDomainMap.isEmpty();
        }

        public AddDomains build() {
            return new AddDomains(this);
        }
    }
}
