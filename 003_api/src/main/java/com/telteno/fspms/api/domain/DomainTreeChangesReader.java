/*
 * Fetches the changes to the domain tree since a base revision by passing itself as the output
 * stream to DomainTree.getTreeChanges, then decodes the serialized reply in fillFrom. Every getter
 * goes through the same one-time load, so the data are fetched on first access and then served
 * from the fields. The decoded result holds new or updated domains grouped by parent ID, deleted
 * domain IDs, changed last connection times and the new host count.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.io.FillableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class DomainTreeChangesReader extends FillableOutputStream {

    private final DomainTree domainTree;
    private final long baseRevision;
    private final Optional<Long> maxKnownLastConnectionTime;

    /**
     * Stays null until fillFrom runs; loadIfNeeded treats that null as the not-yet-loaded marker.
     */
    private Map<Long, List<Domain>> parentIdToNewAndUpdatedDomains = null;
    private long revision;
    private List<Long> deletedDomainIds;
    private Map<Long, Long> lastConnectionTimeChanges;
    private int newHostCount;

    public DomainTreeChangesReader(final DomainTree domainTree, final long baseRevision, final Optional<Long> maxKnownLastConnectionTime) {
        this.domainTree = domainTree;
        this.baseRevision = baseRevision;
        this.maxKnownLastConnectionTime = maxKnownLastConnectionTime;
    }

    public Map<Long, List<Domain>> getParentIdToNewAndUpdatedDomains() throws BaseRevisionExpiredException {
        loadIfNeeded();
        return parentIdToNewAndUpdatedDomains;
    }

    public List<Long> getDeletedDomainIds() throws BaseRevisionExpiredException {
        loadIfNeeded();
        return deletedDomainIds;
    }

    public boolean isDomainTreeUpdated() throws BaseRevisionExpiredException {
        return !getParentIdToNewAndUpdatedDomains().isEmpty() || !getDeletedDomainIds().isEmpty();
    }

    public long getRevision() throws BaseRevisionExpiredException {
        loadIfNeeded();
        return revision;
    }

    public Map<Long, Long> getLastConnectionTimeChanges() throws BaseRevisionExpiredException {
        loadIfNeeded();
        return lastConnectionTimeChanges;
    }

    public int getNewHostCount() throws BaseRevisionExpiredException {
        loadIfNeeded();
        return newHostCount;
    }

    /**
     * Stores the revision the tree returns and closes the stream; a BaseRevisionExpiredException
     * from the tree propagates to whichever getter was called.
     */
    private void loadIfNeeded() throws BaseRevisionExpiredException {
        if (parentIdToNewAndUpdatedDomains == null) {
            revision = domainTree.getTreeChanges(baseRevision, this, maxKnownLastConnectionTime);
            close();
        }
    }

    @SuppressWarnings("checkstyle:InnerAssignment")
    @Override
    public void fillFrom(final InputStream in) throws IOException {
        super.fillFrom(in);

        // Keeps parent IDs in the order they first appear in the stream, and each list keeps read
        // order.
        parentIdToNewAndUpdatedDomains = new LinkedHashMap<>();

        try (ObjectInputStream oin = new ObjectInputStream(in)) {
            // First section: pairs of a serialized domain and its parent ID, ended by a null
            // object.
            for (; ; ) {
                final Domain currentDomain;
                try {
                    currentDomain = (Domain) oin.readUnshared();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }

                if (currentDomain == null) {
                    break;
                }

                final long parentDomainId = oin.readLong();
                // Parent ID -1 becomes a null key, e.g. two domains with parent 5 both go under
                // key 5, while one with -1 goes under key null.
                final Long key = parentDomainId != -1 ? parentDomainId : null;
                parentIdToNewAndUpdatedDomains.computeIfAbsent(key, k -> new ArrayList<>()).add(currentDomain);
            }

            deletedDomainIds = new ArrayList<>();
            // Second section: deleted domain IDs, ended by -1.
            for (; ; ) {
                final long deletedDomainId = oin.readLong();
                if (deletedDomainId == -1) {
                    break;
                }

                deletedDomainIds.add(deletedDomainId);
            }

            lastConnectionTimeChanges = new HashMap<>();
            // Third section: pairs of domain ID and last connection time, ended by a domain ID of
            // -1; a later pair for the same ID replaces the earlier one.
            for (; ; ) {
                final long domainId = oin.readLong();
                if (domainId == -1) {
                    break;
                }

                final long lastConnectionTime = oin.readLong();
                lastConnectionTimeChanges.put(domainId, lastConnectionTime);
            }

            // The int new host count comes last, after all three terminators.
            newHostCount = oin.readInt();
        }
    }
}
