package com.telteno.fspms.api.domain;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.FillableOutputStream;
import com.telteno.common.lang.LongUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for loading domain tree changes.
 * <p>
 * Wrapper around {@link com.telteno.fspms.api.domain.DomainTree#getTreeChanges(long, java.io.OutputStream, Long)}.
 */
public final class DomainTreeChangesReader extends FillableOutputStream {

    // ref
    private final DomainTree domainTree;
    /**
     * Sent to getTreeChanges. If updates since this revision are lost, the server throws
     * BaseRevisionExpiredException and the getters pass it on.
     */
    private final long baseRevision;
    private final Long maxKnownLastConnectionTime;

    // lazy-initialized facade fields
    private Map<Long, List<Domain>> parentIdToNewAndUpdatedDomains = null;
    /**
     * These fields hold meaningful values only after loadIfNeeded has run.
     */
    private long revision;
    private List<Long> deletedDomainIds;
    private Map<Long, Long> lastConnectionTimeChanges;
    private int newHostCount;

    public DomainTreeChangesReader(DomainTree domainTree, long baseRevision, Long maxKnownLastConnectionTime) {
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

    /**
     *
     * @return true if the domain snapshot contains changes (new/updated or removed domains),
     * false if the response is empty (contains only new revision number, new hosts since last connection
     * and updated "last connection time" values)
     */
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
     * The map is assigned only in fillFrom, so it serves as the loaded flag. If fillFrom never
     * runs, the next getter asks the server again.
     */
    private void loadIfNeeded() throws BaseRevisionExpiredException {
        if (parentIdToNewAndUpdatedDomains == null) {
            revision = domainTree.getTreeChanges(baseRevision, this, maxKnownLastConnectionTime);
            close();
        }
    }

    /**
     * Populates _new_ data structure on receiving domain data.
     * <p>
     * Format:
     * First the {@link Domain} instances are written, each followed by its parent ID.
     * After last domain instance, <tt>null</tt> is written.
     * Then the domain IDs of deleted domains are written, followed by <tt>-1</tt>.
     * Then pairs of domain ID and last connection time are written, followed by <tt>-1</tt>.
     * Finally the new host count is written.
     */
    @Override
    public void fillFrom(InputStream in) throws IOException {
        super.fillFrom(in);

        // Insertion order keeps the parent groups in the order the server wrote them.
        parentIdToNewAndUpdatedDomains = new LinkedHashMap<Long, List<Domain>>();

        ObjectInputStream oin = null;
        try {
            oin = new ObjectInputStream(in);
            do {
                Domain currentDomain = (Domain) oin.readUnshared();
                if (currentDomain == null) {
                    break;
                }
                long parentDomainId = oin.readLong();
                // Parent ID -1 becomes a null key. LinkedHashMap accepts null keys.
                Long key = parentDomainId != -1 ? LongUtils.asLong(parentDomainId) : null;
                List<Domain> newAndUpdatedDomains = parentIdToNewAndUpdatedDomains.get(key);
                if (newAndUpdatedDomains == null) {
                    newAndUpdatedDomains = new ArrayList<Domain>();
                    parentIdToNewAndUpdatedDomains.put(key, newAndUpdatedDomains);
                }
                newAndUpdatedDomains.add(currentDomain);
            } while (true);

            // <deleted domain ids> ::=
            deletedDomainIds = new ArrayList<Long>();
            do {
                long deletedDomainId = oin.readLong();
                // -1 ends the list, so it can never be sent as a deleted ID. This matches -1 as
                // the unassigned ID.
                if (deletedDomainId == -1) {
                    break;
                }
                deletedDomainIds.add(LongUtils.asLong(deletedDomainId));
            } while (true);

            lastConnectionTimeChanges = new HashMap<Long, Long>();
            do {
                long domainId = oin.readLong();
                if (domainId == -1) {
                    break;
                }
                // Each entry is a domain ID followed by its time. Swapping them shifts every later
                // read.
                long lastConnectionTime = oin.readLong();
                lastConnectionTimeChanges.put(LongUtils.asLong(domainId), LongUtils.asLong(lastConnectionTime));
            } while (true);

            // Read last. The sections must be consumed in the documented order.
            newHostCount = oin.readInt();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            ClosingUtils.closeQuietly(oin);
        }
    }
}
