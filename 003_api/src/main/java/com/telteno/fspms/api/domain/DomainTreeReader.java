/*
 * Rebuilds a domain tree from the stream that the supplied loadTree function writes into this
 * object; that function returns the revision. Each domain is followed by its parent ID and is
 * linked to the most recent composite domain or one of its ancestors, so linking works only when
 * domains arrive top-down. Reading happens once, on the first getter call, and the result is then
 * cached.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.io.FillableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.function.Function;

public final class DomainTreeReader extends FillableOutputStream {

    private final Function<OutputStream, Long> loadTree;

    private Domain rootDomain = null;
    /**
     * Candidate parent for the next domain: the last composite read, or an ancestor reached by
     * walking up.
     */
    private Domain currentParentDomain = null;
    private long currentDomainParentDomainId = -1;
    private long revision;
    private int newHostCount;

    public DomainTreeReader(final Function<OutputStream, Long> loadTree) {
        this.loadTree = loadTree;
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
        if (rootDomain == null) {
            revision = loadTree.apply(this);
            close();
        }
    }

    @SuppressWarnings("checkstyle:InnerAssignment")
    @Override
    public void fillFrom(final InputStream in) throws IOException {
        super.fillFrom(in);

        try (ObjectInputStream oin = new ObjectInputStream(in)) {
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

                currentDomainParentDomainId = oin.readLong();
                correctCurrentParentIfNeeded();

                // With a null parent, setParent attaches nothing, which is how the first domain
                // stays a root.
                currentDomain.setParent(currentParentDomain);
                if (currentDomain instanceof CompositeDomain) {
                    currentParentDomain = currentDomain;
                }

                // The first domain read is taken as the root.
                if (rootDomain == null) {
                    rootDomain = currentDomain;
                }
            }

            newHostCount = oin.readInt();
        }

        sortLastDomains();
    }

    /**
     * Walks up until the ID matches, sorting each composite passed, since in top-down order it
     * gets no more children. E.g. with R(1), A(2) under R and a host under A, a next domain B with
     * parent 1 sorts A and stops at R. No match leaves the parent null; -1 keeps the current one.
     */
    private void correctCurrentParentIfNeeded() {
        if (currentDomainParentDomainId != -1) {
            while (currentParentDomain != null && currentParentDomain.getId() != currentDomainParentDomainId) {
                currentParentDomain.sortChildren();
                currentParentDomain = currentParentDomain.getParent();
            }
        }
    }

    /**
     * After the stream ends, sorts the still-open branch up to the root, e.g. B and then R.
     */
    private void sortLastDomains() {
        while (currentParentDomain != null) {
            currentParentDomain.sortChildren();
            currentParentDomain = currentParentDomain.getParent();
        }
    }
}
