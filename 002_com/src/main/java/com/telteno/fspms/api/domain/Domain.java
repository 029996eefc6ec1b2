package com.telteno.fspms.api.domain;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.HostNameComparator;
import com.telteno.common.util.ResourceUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Core class of the domain tree.
 * Domain is a generic node within n-ary domain tree.
 */
public abstract class Domain implements Comparable<Domain>, Serializable {
    /**
     * Changing this value makes streams written with the old value fail to deserialize, and both
     * tree readers deserialize Domain instances.
     */
    private static final long serialVersionUID = -5783267372971902378L;

    /**
     * Returned by every leaf's getChildren. A zero-length array has no state to change, so sharing
     * it is harmless.
     */
    private static final Domain[] NO_DOMAINS = new Domain[0];

    /**
     * -1 means the ID is not assigned yet. initId, equals, hashCode and toString all rely on this
     * value.
     */
    private long id = -1;
    /**
     * Name and comment are written by writeObject/readObject instead of default serialization, so
     * these fields are transient.
     */
    private transient String name;
    private transient String comment;

    /**
     * Null means root or detached. Parent links are never serialized; the tree readers rebuild
     * them with setParent from the parent ID that follows each domain.
     */
    transient Domain parent;

    protected Domain() {
        this(null, null);
    }

    protected Domain(String name, String comment) {
        setName(name);
        setComment(comment);
    }

    /**
     * Creates an independent (not in a tree) copy of the specified domain.
     * Intended for use with add and update methods of {@link DomainTree}.
     *
     * @param domain domain to copy
     */
    protected Domain(Domain domain) {
        // The copy keeps the ID, so it still equals the original. The parent is cleared so the
        // copy is outside any tree.
        id = domain.id;
        parent = null;
        name = domain.name;
        comment = domain.comment;
    }

    /**
     * Intended to be used when properties are inserted/updated.
     */
    public abstract Domain cloneForUpdate();

    public final long getId() {
        return id;
    }

    /**
     * Only allowed while the ID is -1. Passing -1 leaves it unassigned, so a later call still
     * succeeds.
     */
    public final void initId(long id) {
        if (this.id == -1) {
            this.id = id;
        } else {
            throw new IllegalStateException("ID has already been initialized");
        }
    }

    /**
     * Returns name of this domain, or <tt>null</tt> if not set.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets new name for domain. Empty string is treated as <tt>null</tt>.
     *
     * @return <code>true</code> if the name was changed.
     */
    public boolean setName(String name) {
        // Empty and null are treated as the same value, so setName("") on an unnamed domain
        // returns false.
        name = StringUtils.normalizeEmptyToNull(name);
        if (ObjectUtils.notEqual(this.name, name)) {
            this.name = name;
            return true;
        }
        return false;
    }

    /**
     * Returns comment of this domain, or <tt>null</tt> if not set.
     */
    public final String getComment() {
        return comment;
    }

    /**
     * Sets new comment for domain. Setting <tt>null</tt> or empty string will
     * result in clearing of comment string
     * (<tt>getComment()</tt> -> <tt>null</tt>).
     *
     * @return <code>true</code> if the comment was changed.
     */
    public final boolean setComment(String comment) {
        comment = StringUtils.normalizeEmptyToNull(comment);
        if (ObjectUtils.notEqual(this.comment, comment)) {
            this.comment = comment;
            return true;
        }
        return false;
    }

    /**
     * Returns identity of the host or <tt>null</tt> if not assigned.
     */
    public String getHostIdentity() {
        return null;
    }

    /**
     * Sets identity of host. The default implementation accepts only
     * <tt>null</tt> or empty identity.
     *
     * @return <code>true</code> if the identity was changed.
     */
    public boolean setHostIdentity(String hostIdentity) {
        // A non-empty identity fails here; only subclasses that override this method can hold an
        // identity.
        AssertUtils.checkParam(StringUtils.isNullOrEmpty(hostIdentity));
        return false;
    }

    /**
     * Returns timestamp (millis) of the last connection of this domain's client
     * to server.
     * <p>
     * Returns null if the value is not initialized yet.
     */
    public Long getLastConnectionTime() {
        return null;
    }

    /**
     * Sets last connection time.
     * <p>
     * For <tt>Domain</tt> this is a noop.
     */
    public void setLastConnectionTime(Long lastConnectionTime) {
    }

    /**
     * Returns the policy counter which is synchronized on client.
     * <p>
     * Returns null if the value is not initialized yet.
     */
    public String getPolicyCounter() {
        return null;
    }

    /**
     * Sets policy counter which is synchronized on client.
     * <p>
     * For <tt>Domain</tt> this is a noop.
     */
    public void setPolicyCounter(String policyCounter) {
    }

    public boolean isFullStatus() {
        return false;
    }

    public boolean setFullStatus(boolean fullStatus) {
        // Only false is accepted by the default implementation.
        AssertUtils.checkParam(!fullStatus);
        return false;
    }

    /**
     * Returns status value for the specified OID.
     * <p>
     * For <tt>Domain</tt> this method returns <tt>null</tt>.
     */
    public String getStatusInfo(String oid) {
        return null;
    }

    public boolean isStatusInfoEmpty() {
        return true;
    }

    /**
     * A new map on each call, so the caller owns the result.
     */
    public final Map<String, String> getStatusInfoCopy() {
        return getStatusInfoCopy(new HashMap<String, String>());
    }

    @SuppressWarnings("unused")
    public Map<String, String> getStatusInfoCopy(Map<String, String> statusInfoCopy) {
        // (default impl does nothing, leaves map empty)
        return statusInfoCopy;
    }

    /**
     * Assigns a status value to domain. The default implementation accepts
     * only <code>null</code> value.
     *
     * @return <code>true</code> if any status was changed.
     */
    public boolean setStatusInfo(String oid, String value) {
        // Any non-null value fails checkParam here.
        AssertUtils.checkParam(value == null);
        return false;
    }

    public boolean setStatusInfo(@SuppressWarnings("hiding") Map<String, String> statusInfo) {
        AssertUtils.checkParamIsNotNull(statusInfo);
        AssertUtils.checkParam(statusInfo.size() == 0);
        return false;
    }

    public boolean updateStatusInfo(Map<String, String> oidToValue) {
        // Only an empty map is accepted by the default implementation.
        AssertUtils.checkParam(oidToValue.size() == 0);
        return false;
    }

    public boolean retainStatusInfo(Collection<String> oids) {
        AssertUtils.checkParamIsNotNull(oids);
        AssertUtils.checkContainsNoNulls(oids);
        return false;
    }

    public String getCustomProperty(@SuppressWarnings("unused") String propertyName) {
        // no 'custom properties' by default
        return null;
    }

    public Map<String, String> getCustomProperties() {
        // no 'custom properties' by default
        return Collections.emptyMap();
    }

    public void setCustomProperties(String[][] nameValuePairs) {
        // Only an empty array is accepted.
        AssertUtils.checkParam(nameValuePairs.length == 0);
    }

    /**
     * @return true if this domain is root domain (doesn't have a parent)
     */
    public final boolean isRoot() {
        return parent == null;
    }

    public final boolean isInTree() {
        // A root counts as in the tree. Otherwise the parent must still list this domain, so a
        // node its parent has dropped returns false.
        return parent == null || parent.indexOf(this) != -1;
    }

    public final Domain getParent() {
        return parent;
    }

    /**
     * Sets the link only and never calls parent.addChild, so the parent's child list is not
     * updated. Only allowed while no parent is set.
     */
    public final void initParent(Domain parent) {
        checkParentIsNotMyself(parent);
        if (this.parent == null) {
            this.parent = parent;
        } else {
            throw new IllegalStateException("Parent has already been initialized");
        }
    }

    /**
     * Detaches from the old parent before attaching to the new one. Returns the index in the new
     * parent, or -1 for null. Base Domain's addChild and removeChild throw, so any non-null parent
     * must override them.
     */
    public final int setParent(Domain parent) {
        checkParentIsNotMyself(parent);
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        int index = -1;
        if (parent != null) {
            index = parent.addChild(this);
        }
        return index;
    }

    private void checkParentIsNotMyself(Domain parent) {
        AssertUtils.checkParam(parent != this, "Domain cannot be parent for itself");
    }

    public final void updateIndex() {
        // refresh index of this domain inside its parent
        setParent(parent);
    }

    /**
     * First pass counts the depth, second pass fills from the end so index 0 is the root. Example:
     * host h under A under root R gives n = 3 and [R, A, h].
     */
    public final Domain[] getPathToRoot() {
        // calculate and build domain path
        int n = 1;
        for (Domain d = parent; d != null; d = d.parent) {
            n += 1;
        }
        Domain[] path = new Domain[n];
        int i = n - 1;
        for (Domain d = this; d != null; d = d.parent) {
            path[i--] = d;
        }
        return path;
    }

    /**
     * Separator goes only between elements. Example: [R, A, h] with "/" gives "R/A/h", each part
     * taken from toString.
     */
    public final String getDisplayPathToRoot(String domainNameSeparator) {
        StringBuilder path = new StringBuilder();
        Domain[] pathToRoot = getPathToRoot();
        int lastIndexInPath = pathToRoot.length - 1;
        for (int i = 0;i <= lastIndexInPath; ++i) {
            path.append(pathToRoot[i]);
            if (i < lastIndexInPath) {
                path.append(domainNameSeparator);
            }
        }
        return path.toString();
    }

    int addChild(Domain domain) {
        throw new UnsupportedOperationException();
    }

    void removeChild(Domain domain) {
        throw new UnsupportedOperationException();
    }

    public final boolean hasChildren() {
        return getChildCount() > 0;
    }

    public int getChildCount() {
        return 0;
    }

    public int getCompositeDomainChildCount() {
        return 0;
    }

    public Domain getChildAt(@SuppressWarnings("unused") int index) {
        throw new IndexOutOfBoundsException("host does not have any children");
    }

    public Domain[] getChildren() {
        return NO_DOMAINS;
    }

    public int indexOf(@SuppressWarnings("unused") Domain child) {
        return -1;
    }

    /**
     * Returns true if the receiver is a descendant of <code>domain</code>. If
     * the receiver <i>is</i> <code>domain</code>, false is returned.
     */
    public boolean isDescendant(@SuppressWarnings("unused") Domain domain) {
        return false;
    }

    /**
     * Recursively adds all descendant hosts into the specified list.
     * <tt>hosts</tt> may be <tt>null</tt>, then a new list is created.
     *
     * @param hosts list to populate with the descendant hosts
     * @return list of descendant hosts
     */
    public List<Host> getDescendantHosts(List<Host> hosts) {
        if (hosts == null) {
            hosts = new ArrayList<Host>();
        }
        return hosts;
    }

    /**
     * Recursively adds all descendant domains into the specified list. This
     * domain is also added to the list.
     *
     * @param descendants list to populate with the descendant domains
     */
    public void addDescendantsAndSelf(List<Domain> descendants) {
        descendants.add(this);
    }

    /**
     * Recursively traverses all descendants to find domain by ID.
     *
     * @return null if domain not found
     */
    public Domain findDescendant(long id) {
        if (getId() == id) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * See {@link CompositeDomain#containsHosts()}
     */
    public boolean containsHosts() {
        return false;
    }

    /**
     * Domain tree nodes accept a {@link DomainVisitor}.
     */
    public void accept(DomainVisitor visitor) {
        visitor.visitDomain(this);
    }

    /**
     * Order is by kind, then by display text rather than ID, so it is not consistent with equals
     * for same-named domains of one kind.
     */
    public final int compareTo(Domain that) {
        // composite domains are sorted before hosts
        if (this instanceof Host && that instanceof CompositeDomain) {
            return 1;
        } else if (this instanceof CompositeDomain && that instanceof Host) {
            return -1;
        }
        return HostNameComparator.getInstance().compare(this.toString(), that.toString());
    }

    @Override
    public String toString() {
        // Fallback order: name, then the root resource string, then the ID, then "".
        String name = getName();
        if (name != null) {
            return name;
        }

        if (isRoot()) {
            return ResourceUtils.getResourceString("defaultRootName");
        }

        long id = getId();
        if (id != -1) {
            return String.valueOf(id);
        }
        return "";
    }

    /**
     * Compares two domains for equality. Two domains are equal if their internal
     * identifiers are equal. The name is not taken into account.
     * <p>
     * During creation of a domain, the internal identifier is undefined.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        Domain that = (Domain) o;
        // Domains with ID -1 equal only themselves, and the classes must match exactly.
        return (id != -1) && (id == that.id);
    }

    @Override
    public int hashCode() {
        // Every unassigned domain (ID -1) hashes to 0, and the hash changes once initId runs.
        return (int) (id ^ (id >>> 32));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Fields must be read in the same order writeObject wrote them: name, then comment.
        name = (String) in.readUnshared();
        comment = (String) in.readUnshared();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        // writeUnshared gives each string its own stream copy, with no back-references to earlier
        // objects.
        out.writeUnshared(name);
        out.writeUnshared(comment);
    }
}
