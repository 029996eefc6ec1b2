package NortaZo.TelteNo.mib;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MIB of one product: a versioned node tree under its company node. Versions are numbered
 * from 0 to getLatestVersion; the revision orders rebuilds of the same version.
 */
public class MIB implements Serializable {
    private static final long serialVersionUID = 1904722380623758409L;

    /**
     * Only classes in NortaZo.TelteNo and java packages, with their subpackages, may be
     * deserialized; "!*" rejects every other class.
     */
    private static final ObjectInputFilter MIB_CLASS_FILTER =
            ObjectInputFilter.Config.createFilter("NortaZo.TelteNo.**;java.**;!*");

    private final String name;
    private final long revision;
    private final int latestVersion;
    private final MIBCompany company;

    /**
     * Transient, so it is rebuilt on first lookup after deserialization. Volatile, so other
     * threads see a map that is already fully built.
     */
    private transient volatile Map<String, List<MIBNode>> oidToNodes;

    public MIB(String name, long revision, int latestVersion, MIBCompany company) {
        this.name = name;
        this.revision = revision;
        this.latestVersion = latestVersion;
        this.company = company;
        // Gives the company node its link back to this MIB.
        company.mib = this;
    }

    /**
     * Reads a MIB object from the stream, positioned after the optional MIBHeader.
     */
    public static MIB loadMib(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Object object;
        try {
            object = in.readObject();
        } catch (EOFException e) {
            throw new UnexpectedEndOfDataException("MIB data ends before the MIB", e);
        }
        if (!(object instanceof MIB)) {
            // A null object is reported as "null".
            throw new StreamCorruptedException("Unexpected object in MIB stream: "
                    + (object == null ? null : object.getClass().getName()));
        }
        return (MIB) object;
    }

    /**
     * Reads a stored MIB file (with or without a MIBHeader in front). Only MIB and JDK classes
     * are accepted; failures are unchecked.
     */
    public static MIB loadMibFromInternalStream(InputStream in) {
        try (ObjectInputStream ois = new ObjectInputStream(in)) {
            ois.setObjectInputFilter(MIB_CLASS_FILTER);
            Object object = ois.readObject();
            // A header is skipped and the MIB read after it; any other first object that is not a
            // MIB ends in ClassCastException.
            return object instanceof MIBHeader ? loadMib(ois) : (MIB) object;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read MIB", e);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IllegalStateException("Cannot read MIB", e);
        }
    }

    public String getName() {
        return name;
    }

    public long getRevision() {
        return revision;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public MIBCompany getCompany() {
        return company;
    }

    /**
     * The node with that OID in that version, or null.
     */
    public MIBNode getNode(String oid, int mibVersion) {
        for (MIBNode node : getNodes(oid)) {
            // Several nodes can share an OID in different versions; the first one existing in
            // mibVersion is returned.
            if (node.existsIn(mibVersion)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The latest version in which a node with that OID exists, -1 if it exists in none.
     */
    public int getLastVersionOfExistence(String oid) {
        int lastVersion = -1;
        for (MIBNode node : getNodes(oid)) {
            // Nodes that first appear after latestVersion are ignored. The last version is capped,
            // e.g. a node of versions 2 to 10 with latestVersion 5 gives 5.
            if (node.getFirstVersion() <= latestVersion) {
                lastVersion = Math.max(lastVersion, Math.min(node.getLastVersion(), latestVersion));
            }
        }
        return lastVersion;
    }

    /**
     * Visits the traps and tables existing in that version, depth first in tree order.
     */
    public void accept(MibVisitor visitor, int mibVersion) {
        accept(company, visitor, mibVersion);
    }

    private static void accept(MIBTree tree, MibVisitor visitor, int mibVersion) {
        // Only children existing in mibVersion are visited, and subtrees are entered only through
        // them.
        for (MIBNode child : tree.getChildrenAsList(mibVersion)) {
            if (child instanceof MIBTrap) {
                visitor.visitTrapNode((MIBTrap) child, mibVersion);
            } else if (child instanceof MIBTable) {
                visitor.visitTableNode((MIBTable) child, mibVersion);
            } else if (child instanceof MIBTree) {
                accept((MIBTree) child, visitor, mibVersion);
            }
        }
    }

    private List<MIBNode> getNodes(String oid) {
        // Threads racing on the first lookup may each build an index of the same content; the last
        // one assigned is kept.
        Map<String, List<MIBNode>> index = oidToNodes;
        if (index == null) {
            index = new HashMap<>();
            addToIndex(company, index);
            oidToNodes = index;
        }
        return index.getOrDefault(oid, Collections.emptyList());
    }

    private static void addToIndex(MIBNode node, Map<String, List<MIBNode>> index) {
        // Most OIDs map to a single node, hence a list of capacity 1.
        index.computeIfAbsent(node.getOid(), oid -> new ArrayList<>(1)).add(node);
        if (node instanceof MIBTree) {
            for (MIBNode child : ((MIBTree) node).getAllChildren()) {
                addToIndex(child, index);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
