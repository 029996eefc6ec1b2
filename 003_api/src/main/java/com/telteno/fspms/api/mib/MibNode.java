package com.telteno.fspms.api.mib;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.springframework.core.io.buffer.DataBuffer;

/**
 * A node of the MIB model used to build policies. Nodes are equal when they are of the same class
 * and have the same OID and name; subclasses compare their own fields on top.
 */
public abstract class MibNode {

    private final String oid;
    private final String name;
    /**
     * ASCII bytes of the last OID component, the node id written into policy files.
     */
    private final byte[] idBytes;

    MibNode(String oid, String name) {
        this.oid = Objects.requireNonNull(oid);
        this.name = name;
        // For "1.3.6.1.4.1.2213.11" the id is "11". An OID without dots is its own id.
        this.idBytes = oid.substring(oid.lastIndexOf('.') + 1).getBytes(StandardCharsets.US_ASCII);
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public void addIdBytes(DataBuffer bytes) {
        bytes.write(idBytes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requiring the exact class keeps equals symmetric between a node and a subclass node with
        // the same OID.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MibNode that = (MibNode) o;
        return oid.equals(that.oid) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(oid, name);
    }

    @Override
    public String toString() {
        return name + " (" + oid + ")";
    }
}
