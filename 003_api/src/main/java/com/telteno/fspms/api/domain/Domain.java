package com.telteno.fspms.api.domain;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.HostNameComparator;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspm.platform.OperatingSystem;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Domain represents node in domain tree.
 *
 * Each domain has an ID and a human-readable name.
 */
public abstract class Domain implements Comparable<Domain>, Serializable
{
    /** Standard Java serialization UID for version compatibility. */
    private static final long serialVersionUID = 5511949316004717764L;

    /**
     * Shared empty result returned by getChildren for domains without children; a zero-length
     * array cannot be modified, so sharing it is harmless.
     */
    private static final Domain[] NO_DOMAINS = {};

    /**
     * Sentinel for "no ID yet"; equals, hashCode, isIdAssigned and getIdWithCheck all treat -1 as
     * absent, so a real domain must never use -1 as its ID.
     */
    public static final int NOT_ASSIGNED = -1;

    /**
     * Only the ID is written by default serialization; the transient strings are written by hand
     * in writeObject.
     */
    private long id = NOT_ASSIGNED;

    /**
     * Package-private so tree code in this package can read the link directly; it is transient, so
     * a deserialized domain starts as a root until setParent or initParent runs.
     */
    transient Domain parent;

    private transient String name;

    private transient String comment;

    private transient String externalReference;

    /**
     * Whether MIB versions should be loaded. Not serialized; reset to <code>false</code> on deserialization.
     */
    private transient boolean mibVersionsLoaded = false;

    /**
     * Constructor for sub-class builders.
     *
     * @param builder builder
     */
    protected Domain(final Builder builder) {
        // initId must run first on a fresh object: it throws if the ID was already set, and here
        // it is still NOT_ASSIGNED.
        initId(builder.id);
        setName(builder.name);
        setComment(builder.comment);
        setExternalReference(builder.externalReference);
        if (builder.mibVersionsLoaded) {
            // The flag only ever turns on; a false builder value leaves the default in place.
            setMibVersionsLoaded();
        }
    }

    /**
     * Constructor for deserialization.
     */
    protected Domain()
    {
    }

    /**
     * Constructor for cloning.
     *
     * The ID, the name, the comment and the MIB versions flag are set.
     *
     * @param domain domain to clone
     */
    protected Domain(final Domain domain)
    {
        this.id = domain.id;
        // A clone always starts detached, even when the source has a parent, so it can never
        // appear in another domain's child list.
        this.parent = null;
        this.name = domain.name;
        this.comment = domain.comment;
        this.mibVersionsLoaded = domain.mibVersionsLoaded;
    }

    /**
     * Clones the domain for the updating.
     *
     * Clones the domain with all settings except ones, which
     * cannot be updated.
     *
     * @return clones domain object
     */
    public abstract Domain cloneForUpdate();

    /**
     * The type id is the short code of the DomainNodeType constant, for example "DOM" for a
     * composite and "HOST" for a host.
     */
    public abstract DomainNodeType getType();

    /**
     * Returns domain ID.
     *
     * @return ID
     */
    public final long getId()
    {
        return this.id;
    }

    /**
     * Returns <code>true</code> is the domain has an assigned ID.
     *
     * @return <code>true</code> is the domain has an assigned ID
     */
    public final boolean isIdAssigned() {
        return id != NOT_ASSIGNED;
    }

    /**
     * Initializes the domain ID.
     *
     * This should be called only in {@link #Domain(Builder)} constructor builders.
     *
     * @param id domain ID
     */
    public final void initId(final long id) {
        // Runs only once: a second call, or a call after the builder constructor has set a real
        // ID, throws IllegalStateException. Passing NOT_ASSIGNED leaves the ID free for a later
        // call.
        if (!isIdAssigned()) {
            this.id = id;
        } else {
            throw new IllegalStateException("ID has already been initialized");
        }
    }

    /**
     * Returns domain name.
     *
     * @return name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets domain name. Empty name is stored as null.
     *
     * @param name domain name
     */
    public boolean setName(String name)
    {
        // An empty string and null are stored the same way, so setting "" on an unnamed domain
        // reports no change.
        name = StringUtils.normalizeEmptyToNull(name);

        // Returns true only when the stored value really changes, so callers can use the result as
        // a dirty flag.
        if (ObjectUtils.notEqual(this.name, name))
        {
            this.name = name;
            return true;
        }

        return false;
    }

    /**
     * Gets user-defined additional comment.
     *
     * @return comment
     */
    public final String getComment()
    {
        return this.comment;
    }

    /**
     * Sets user-defined additional comment.
     *
     * @param comment comment
     */
    public final boolean setComment(String comment)
    {
        comment = StringUtils.normalizeEmptyToNull(comment);

        if (ObjectUtils.notEqual(this.comment, comment))
        {
            this.comment = comment;
            return true;
        }

        return false;
    }

    /**
     * Returns external reference, e.g. an asset/inventory tag.
     *
     * @return External reference
     */
    public final String getExternalReference()
    {
        return this.externalReference;
    }

    /**
     * Sets external reference.
     * @param externalReference external reference
     */
    public final boolean setExternalReference(String externalReference)
    {
        externalReference = StringUtils.normalizeEmptyToNull(externalReference);

        if (ObjectUtils.notEqual(this.externalReference, externalReference))
        {
            this.externalReference = externalReference;
            return true;
        }

        return false;
    }

    /**
     * Returns host's unique identity.
     *
     * @return host's unique identity ID
     */
    public String getHostIdentity()
    {
        return null;
    }

    /**
     * Sets host's unique identity.
     * This can be done only if host's identity is still null.
     *
     * @param hostIdentity host's unique identity ID
     */
    public boolean setHostIdentity(String hostIdentity)
    {
        // A domain that is not a host takes only a blank identity; a non-blank value fails the
        // parameter check, and the call always returns false.
        AssertUtils.checkParam(StringUtils.isBlank(hostIdentity));

        // Do nothing

        return false;
    }

    /**
     * Returns last connection time.
     *
     * @return last connected time
     */
    public Long getLastConnectionTime()
    {
        return null;
    }

    /**
     * Sets last connection time.
     *
     * @param lastConnectionTime last connection time
     */
    public void setLastConnectionTime(final Long lastConnectionTime)
    {
        // Do nothing
    }

    /**
     * Returns received policy counter.
     *
     * @return counter
     */
    public String getPolicyCounter()
    {
        return null;
    }

    /**
     * Sets received policy counter.
     *
     * @param value counter value
     */
    public void setPolicyCounter(final String value)
    {
        // Do nothing
    }

    /**
     * Sets domain's display name.
     *
     * @param displayName domain's display name
     */
    public void setDisplayName(final String displayName) {
        // Do nothing
    }

    /**
     * Returns domain's display name.
     *
     * @return domain's display name
     */
    public String getDisplayName() {
        return null;
    }

    /**
     * Returns operating system.
     *
     * @return operating system
     */
    public OperatingSystem getOperatingSystem()
    {
        return null;
    }

    /**
     * Sets operating system.
     *
     * @param os operating system
     */
    public void setOperatingSystem(final OperatingSystem os)
    {
        // Do nothing
    }

    /**
     * Returns status information value with name provided.
     *
     * @param name name of status information
     *
     * @return status information value
     */
    public String getStatusInfo(final String name)
    {
        return null;
    }

    /**
     * Returns whether it contains status information values.
     *
     * @return whether it contains status information values
     */
    public boolean isStatusInfoEmpty()
    {
        return true;
    }

    public final Map<String, String> getStatusInfoCopy() {
        // Always gives a new mutable map, so callers may change it without touching the domain.
        return getStatusInfoCopy(new HashMap<>());
    }

    public Map<String, String> getStatusInfoCopy(final Map<String, String> collector) {
        return collector;
    }

    /**
     * Adds or replaces the status information with given name and value.
     *
     * @param name status information name
     * @param value status information value
     *
     * @return <code>true</code> if the status information changed
     */
    public boolean setStatusInfo(final String name, final String value)
    {
        // Only a null value is accepted here; a domain that stores no status info rejects real
        // values instead of silently dropping them.
        AssertUtils.checkParam(value == null);

        // Do nothing

        return false;
    }

    /**
     * Adds or replaces the status information with given name and value.
     *
     * @param statusInfoMap status information map
     *
     * @return <code>true</code> if any status information changed
     */
    public boolean setStatusInfo(final Map<String, String> statusInfoMap)
    {
        Objects.requireNonNull(statusInfoMap);
        // The map must be non-null and non-empty; nothing is stored at this level.
        AssertUtils.checkParamIsNotEmpty(statusInfoMap);

        // Do nothing

        return false;
    }

    /**
     * Updates the status information with given name and value.
     *
     * @param statusInfoMap status information map
     *
     * @return <code>true</code> if any status information changed
     */
    public boolean updateStatusInfo(final Map<String, String> statusInfoMap)
    {
        // Only an empty map passes; a null map throws NullPointerException.
        AssertUtils.checkParam(statusInfoMap.size() == 0);

        // Do nothing

        return false;
    }

    /**
     * Clears all status informations except the given ones.
     *
     * @param oidsToKeep OIDs of status informations the values of which should be left untouched,
     * all other status informations should be cleared
     *
     * @return <code>true</code> if any status information changed
     */
    public boolean retainStatusInfo(final Collection<String> oidsToKeep)
    {
        Objects.requireNonNull(oidsToKeep);
        // The keep-list must be non-null and hold no null OIDs, even though nothing is cleared at
        // this level.
        AssertUtils.checkContainsNoNulls(oidsToKeep);

        // Do nothing

        return false;
    }

    /**
     * Returns custom property.
     *
     * @param key property name
     *
     * @return property
     */
    public String getCustomProperty(final String key)
    {
        return null;
    }

    /**
     * Returns custom properties.
     *
     * @return properties
     */
    public Map<String, String> getCustomProperties()
    {
        return Collections.emptyMap();
    }

    /**
     * Sets custom properties.
     *
     * @param properties properties
     */
    public void setCustomProperties(final List<String[]> properties)
    {
        // The list must not be empty; nothing is stored at this level.
        AssertUtils.checkParamIsNotEmpty(properties);

        // Do nothing
    }

    /**
     * Returns <code>true</code> if the domain is root domain.
     *
     * @return <code>true</code> if the domain is root domain
     */
    public final boolean isRoot()
    {
        return this.parent == null;
    }

    /**
     * Returns <code>true</code> if the domain is present in domain tree.
     *
     * @return <code>true</code> if the domain is present
     */
    public final boolean isInTree()
    {
        // A child counts as in the tree when its parent still lists it. A domain whose parent
        // dropped it without clearing the link gives false here.
        return (this.parent == null /* is root */ ||
                this.parent.indexOf(this) != -1);
    }

    /**
     * Returns the parent domain.
     *
     * @return parent
     */
    public final Domain getParent()
    {
        return (this.parent);
    }

    /**
     * Initializes the domain parent.
     *
     * @param parent domain parent
     */
    public final void initParent(final Domain parent) {
        // The parent can be set only once. A null argument leaves the field null, so a later call
        // is still allowed.
        checkParentIsNotMyself(parent);
        if (this.parent == null) {
            this.parent = parent;
        } else {
            throw new IllegalStateException("Parent has already been initialized");
        }
    }

    /**
     * Sets the domain parent. Returns index of the domain in parent if the parent is not null.
     *
     * @param parent domain parent
     */
    public final int setParent(final Domain parent)
    {
        // The order matters: the domain must leave its old parent's list before the link is
        // reassigned, or the old parent keeps a stale child.
        checkParentIsNotMyself(parent);

        if (this.parent != null)
        {
            this.parent.removeChild(this);
        }

        this.parent = parent;
        int index = -1;
        if (parent != null)
        {
            // addChild throws UnsupportedOperationException in this base class, so only composite
            // domains can be parents. The field is already set before it throws.
            index = parent.addChild(this);
        }

        return index;
    }

    public void sortChildren() {
        // Do nothing
    }

    private void checkParentIsNotMyself(final Domain parent) {
        AssertUtils.checkParam(
                parent != this,
                "Domain cannot be parent for itself"
        );
    }

    /**
     * Returns path to the root domain.
     *
     * Path is represented as an array of domains, where the first element contains
     * root domain and last element contains this domain.
     *
     * @return path to the root
     */
    public final Domain[] getPathToRoot()
    {
        int n = 1;

        // First pass counts the ancestors so the array can be sized exactly. For example, a host
        // under one subdomain of the root gives n = 3.
        for (Domain d = parent; d != null ; d = d.parent)
        {
            n++;
        }

        Domain[] domainPath = new Domain[n];

        int i = n - 1;

        for (Domain d = this; d != null; d = d.parent)
        {
            // Filled from the end, so index 0 is the root and the last index is this domain.
            domainPath[i--] = d;
        }

        return domainPath;
    }

    public final String getDisplayPathToRoot(final String domainNameSeparator) {
        StringBuilder path = new StringBuilder();
        final Domain[] pathToRoot = getPathToRoot();
        int lastIndexInPath = pathToRoot.length - 1;
        for (int i = 0; i <= lastIndexInPath; i++) {
            // Each element uses toString, so an unnamed domain shows the default root name, its ID
            // or "".
            path.append(pathToRoot[i]);
            if (i < lastIndexInPath) {
                path.append(domainNameSeparator);
            }
        }

        return path.toString();
    }

    /**
     * Adds a child to the domain.
     *
     * This method is package-private; it is called from {@link #setParent(Domain)}.
     *
     * @param domain domain to add
     *
     * @return index of added domain
     */
    int addChild(final Domain domain)
    {
        // Only domains that can have children support this; for example, setParent with a host as
        // the parent throws here.
        throw new UnsupportedOperationException();
    }

    /**
     * Removes a child from the domain.
     *
     * This method is package-private; it is called from {@link #setParent(Domain)}.
     *
     * @param domain domain to remove
     */
    void removeChild(final Domain domain)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns <code>true</code> if the domain has children.
     *
     * @return <code>true</code> if the domain has children
     */
    public final boolean hasChildren()
    {
        return getChildCount() > 0;
    }

    /**
     * Returns child count.
     *
     * @return children count
     */
    public int getChildCount()
    {
        return 0;
    }

    public int getCompositeDomainChildCount()
    {
        return 0;
    }

    /**
     * Returns a child at the given index.
     *
     * @param index index to get the child
     *
     * @return child at the given index
     */
    public Domain getChildAt(final int index)
    {
        // Every index is out of range because the child count is always 0 at this level.
        throw new IndexOutOfBoundsException("host does not have any children");
    }

    /**
     * Returns children domains.
     *
     * @return children domains
     */
    public Domain[] getChildren()
    {
        return NO_DOMAINS;
    }

    /**
     * Returns the index of the child.
     *
     * @param child domain to look for
     *
     * @return index of the child or -1 if such child is not found
     */
    public int indexOf(final Domain child)
    {
        return -1;
    }

    /**
     * Returns <code>true</code> if domain is descendant of this domain.
     *
     * @param domain domain to check
     *
     * @return <code>true</code> if domain is descendant of this domain
     */
    public boolean isDescendant(final Domain domain)
    {
        return false;
    }

    /**
     * Collects descendants of the domain into the collector. Note that the domain itself is *not* added into
     * the collector - only children, their child elements etc.
     *
     * @param collector collector into which to collect the descendant domains (if <code>null</code>, then created)
     * @param domainMatcher callback that decides whether there is interest in certain domain, i.e. whether it or its
     *                      descendants will be processed
     *
     * @return collector with descendants
     */
    public Collection<Host> getDescendantHosts(final Collection<Host> collector, final Predicate<Domain> domainMatcher)
    {
        // A null collector is replaced by a new list so that callers always receive a usable
        // collection.
        return collector != null ? collector : new ArrayList<Host>();
    }

    public void addDescendantsAndSelf(List<Domain> list)
    {
        list.add(this);
    }

    public Domain findDescendant(long domainId)
    {
        // Matches only itself at this level; there are no descendants to search.
        return getId() == domainId ? this : null;
    }

    /**
     * Returns <code>true</code> if domain contains hosts.
     *
     * @return <code>true</code> if domain contains hosts
     */
    public boolean containsHosts()
    {
        return false;
    }

    /**
     * Accept visitor, which is applied to all descendants in the top-down order.
     *
     * @param visitor visitor
     */
    public void accept(final DomainVisitor visitor)
    {
        visitor.visitDomain(this);
    }

    /**
     * Accept visitor, which is applied to this domain.
     *
     * @param visitor visitor
     */
    public void acceptSelfOnly(final DomainVisitor visitor)
    {
        visitor.visitDomain(this);
    }

    /**
     * Returns whether MIB versions should be loaded.
     *
     * @return whether MIB versions should be loaded
     */
    public boolean getMibVersionsLoaded() {
        return mibVersionsLoaded;
    }

    /**
     * Requests loading of MIB versions.
     */
    public void setMibVersionsLoaded() {
        mibVersionsLoaded = true;
    }

    @Override
    public final int compareTo(final Domain other) {
        // Composites sort before hosts; within the same kind, display names are compared with the
        // host-name comparator.
        if (this instanceof Host && other instanceof CompositeDomain) {
            return 1;
        } else if (this instanceof CompositeDomain && other instanceof Host) {
            return -1;
        }

        // Comparing by toString means domains with equal display names compare as 0 even when
        // equals is false.
        return HostNameComparator.getInstance().compare(toString(), other.toString());
    }

    @Override
    public String toString()
    {
        final String name = getName();

        if (name != null)
        {
            return name;
        }

        if (isRoot())
        {
            // An unnamed root shows a localized default name rather than its ID.
            return ResourceUtils.getResourceString("defaultRootName");
        }

        long id = getId();
        if (id != NOT_ASSIGNED)
        {
            return String.valueOf(id);
        }

        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a host and a composite with the same ID are never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Domain that = (Domain) o;

        // Domains without an assigned ID are equal only to themselves
        return id != NOT_ASSIGNED && id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into an int; every unassigned domain hashes alike, which stays
        // consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    private void readObject(java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Reads must follow the same order as writeObject: default fields, then name, comment,
        // externalReference.
        in.defaultReadObject();

        // Transient strings are written unshared after the default fields
        this.name = (String) in.readUnshared();
        this.comment = (String) in.readUnshared();
        this.externalReference = (String) in.readUnshared();

        // Not part of the stream, so every deserialized domain starts with the MIB flag cleared.
        this.mibVersionsLoaded = false;
    }

    private void writeObject(java.io.ObjectOutputStream out)
        throws IOException
    {
        // The write order here is the read order in readObject; changing one without the other
        // corrupts deserialization.
        out.defaultWriteObject();

        out.writeUnshared(name);
        out.writeUnshared(comment);
        out.writeUnshared(externalReference);
    }

    /**
     * Self-typed builder: B lets chained setters return the concrete builder type, and D is the
     * domain that build creates.
     */
    public static abstract class Builder<B extends Builder, D extends Domain> {
        protected long id = NOT_ASSIGNED;
        protected String name;
        protected String comment;
        protected String externalReference;
        protected boolean mibVersionsLoaded = false;

        protected Builder() {
        }

        public B id(final long id) {
            this.id = id;
            return (B) this;
        }

        public B name(final String name) {
            this.name = name;
            return (B) this;
        }

        public B comment(final String comment) {
            this.comment = comment;
            return (B) this;
        }

        public B externalReference(final String externalReference) {
            this.externalReference = externalReference;
            return (B) this;
        }

        public B mibVersionsLoaded(final boolean mibVersionsLoaded) {
            this.mibVersionsLoaded = mibVersionsLoaded;
            return (B) this;
        }

        /**
         * Copies only the base fields; the parent and subclass state are left to the subclass
         * builder.
         */
        public B from(final D domain) {
            id(domain.getId())
                   .name(domain.getName())
                   .comment(domain.getComment())
                   .externalReference(domain.getExternalReference())
                   .mibVersionsLoaded(domain.getMibVersionsLoaded());
            return (B) this;
        }

        public abstract D build();
    }
}
