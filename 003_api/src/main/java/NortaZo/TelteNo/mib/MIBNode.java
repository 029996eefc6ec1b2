package NortaZo.TelteNo.mib;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of a MIB tree. A node object describes its OID for a range of MIB versions
 * [firstVersion, lastVersion]; a node that changes between versions is stored as several objects
 * with the same OID.
 */
public abstract class MIBNode implements Serializable {
    private static final long serialVersionUID = -3650431213346339452L;

    public static final String ENTERPRISES_OID = "1.3.6.1.4.1";

    private final long id;
    private final String name;
    private final int firstVersion;
    private final int lastVersion;
    private boolean visible = true;
    private Map<String, Object> properties = new HashMap<>();
    MIBTree parent;

    /**
     * Cached on the first getOid call and transient, so it is rebuilt after deserialization. It is
     * not reset when the parent changes, so attach a node before reading its OID.
     */
    private transient String oid;

    protected MIBNode(long id, String name, int firstVersion, int lastVersion) {
        this.id = id;
        this.name = name;
        this.firstVersion = firstVersion;
        this.lastVersion = lastVersion;
    }

    /**
     * The last OID component of the node.
     */
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MIBNode getParent() {
        return parent;
    }

    public String getOid() {
        if (oid == null) {
            // Example: a root with id 2213 gives "1.3.6.1.4.1.2213", and its child with id 11
            // gives "1.3.6.1.4.1.2213.11".
            oid = (parent == null ? ENTERPRISES_OID : parent.getOid()) + "." + id;
        }
        return oid;
    }

    /**
     * The OID relative to the enterprises OID, for example "2213.11.1.5".
     */
    public String getShortOid() {
        // Cuts the enterprises prefix and the dot after it. This holds for every node because each
        // root's OID starts with ENTERPRISES_OID.
        return getOid().substring(ENTERPRISES_OID.length() + 1);
    }

    public MIB getMib() {
        MIBNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        // Null when the topmost node is not a company, as for a subtree that was never attached.
        return node instanceof MIBCompany ? ((MIBCompany) node).mib : null;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A node is shown only when it and all its ancestors are visible.
     */
    public boolean isShowing() {
        return visible && (parent == null || parent.isShowing());
    }

    public Set<String> getPropertyNames() {
        return properties == null ? Collections.emptySet() : Collections.unmodifiableSet(properties.keySet());
    }

    public Object getProperty(String propertyName) {
        return properties == null ? null : properties.get(propertyName);
    }

    boolean existsIn(int version) {
        // Both bounds are inclusive: a node spanning 2..4 exists in versions 2, 3 and 4.
        return firstVersion <= version && version <= lastVersion;
    }

    int getFirstVersion() {
        return firstVersion;
    }

    int getLastVersion() {
        return lastVersion;
    }

    @Override
    public String toString() {
        return name;
    }
}
