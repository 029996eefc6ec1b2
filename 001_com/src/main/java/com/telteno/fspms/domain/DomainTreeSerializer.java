/*
 * Streams domains to an FObjectOutputStream instead of building them in memory. Each finished
 * domain is written unshared, followed by its parent id from the node path, or -1 when there is
 * none. finish flushes the last domain and writes a null end marker and the new host count.
 * setNewHostCount must be called before finish, or 0 is written.
 */
package com.telteno.fspms.domain;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;

class DomainTreeSerializer extends DomainBuilder {
    protected final FObjectOutputStream out;
    private Long revision = null;
    private int newHostCount;
    /**
     * Parent id of currentDomain, set on the domain's first row and written right after the
     * domain.
     */
    private long currentDomainParentDomainId;

    DomainTreeSerializer(OutputStream out) {
        try {
            this.out = new FObjectOutputStream(out);
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    public Long getRevision() {
        return revision;
    }

    public void setNewHostCount(int newHostCount) {
        this.newHostCount = newHostCount;
    }

    @Override
    protected void processNodePath(String nodePath) {
        currentDomainParentDomainId = DomainTreeImplUtils.getParentDomainIdFromNodePath(nodePath);
    }

    @Override
    protected void addCurrentDomain() {
        try {
            out.writeUnshared(currentDomain);
            out.writeLong(currentDomainParentDomainId);
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    /**
     * Must be called once after all rows, because processRow never writes the last domain;
     * FObjectOutputStream.finish then completes the stream.
     */
    void finish() {
        try {
            addCurrentDomain();

            out.writeUnshared(null);
            writeNewHostCount();

            out.finish();
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    protected void writeNewHostCount() throws IOException {
        out.writeInt(newHostCount);
    }
}
