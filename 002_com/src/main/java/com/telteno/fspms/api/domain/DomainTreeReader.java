package com.telteno.fspms.api.domain;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.FillableOutputStream;
import com.telteno.common.lang.AssertUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Helper class for loading the domain tree.
 */
public final class DomainTreeReader extends FillableOutputStream {

    private final DomainTree domainTree;

    private Domain rootDomain = null;
    /**
     * The last composite read. A domain's parent must be this composite or one of its ancestors,
     * which holds when parents are written before their subtrees.
     */
    private Domain currentParentDomain = null;
    private long currentDomainParentDomainId = -1;

    private long revision;
    private int newHostCount;

    public DomainTreeReader(DomainTree domainTree) {
        this.domainTree = domainTree;
    }

    public Domain getTree() {
        loadIfNeeded();
        return rootDomain;
    }

    public long getRevision() {
        loadIfNeeded();
        return revision;
    }

    public int getNewHostCount() {
        loadIfNeeded();
        return newHostCount;
    }

    private void loadIfNeeded() {
        // Null root doubles as the loaded flag. A stream with no composite domain causes another
        // server call on the next getter.
        if (rootDomain == null) {
            revision = domainTree.getTree(this);
            close();
        }
    }

    /**
     * Populates _new_ data structure on receiving domain data.
     * <p>
     * Format:
     * First the {@link Domain} instances are written, each followed by its parent ID.
     * After last domain instance, <tt>null</tt> is written.
     * Then the new host count is written.
     */
    @Override
    public void fillFrom(InputStream in) throws IOException {
        super.fillFrom(in);

        ObjectInputStream oin = null;
        try {
            oin = new ObjectInputStream(in);
            do {
                Domain currentDomain = (Domain) oin.readUnshared();
                if (currentDomain == null) {
                    break;
                }
                currentDomainParentDomainId = oin.readLong();
                correctCurrentParentIfNeeded();
                // The first domain carries -1, keeps the null parent and becomes the root if it is
                // composite.
                currentDomain.setParent(currentParentDomain);
                // Only composites become the current parent; hosts never do.
                if (currentDomain instanceof CompositeDomain) {
                    currentParentDomain = currentDomain;
                    if (rootDomain == null) {
                        rootDomain = currentDomain;
                    }
                }
            } while (true);
            newHostCount = oin.readInt();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            ClosingUtils.closeQuietly(oin);
        }
    }

    /**
     * Example: R(1), A(2) under 1, h(3) under 2, B(4) under 1. At B the walk goes from A to R. A
     * parent not among these ancestors fails the assertion.
     */
    private void correctCurrentParentIfNeeded() {
        if (currentDomainParentDomainId != -1) {
            // walk up from the last composite domain until the parent of the current domain is found
            while (currentParentDomain != null && currentParentDomain.getId() != currentDomainParentDomainId) {
                currentParentDomain = currentParentDomain.getParent();
            }
            AssertUtils.assertTrue(currentParentDomain != null,
                    "Cannot find parent domain with ID " + currentDomainParentDomainId + ", orphan child?");
        }
    }
}
