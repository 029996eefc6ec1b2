/*
 * Models a managed host as a node of the domain tree. On top of what Domain holds, it keeps a
 * lower-cased identity, a policy counter, a last connection time, an operating system and a map of
 * status entries keyed by OID strings. Most host attributes (UID, WINS name, DNS and IP lists,
 * custom properties) live in that status map under fixed keys: the nested Builder or the setters
 * write them, and the getters read them back, while the platform getters read from the
 * OperatingSystem object instead. Java serialization writes the transient fields by hand in a
 * fixed order that readObject must mirror, and MIB versions are not written.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.product.ProductEdition;
import com.telteno.common.status.Device;
import com.telteno.common.status.TableSerializationUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public final class Host extends Domain implements Device {

    private static final long serialVersionUID = -4115380682597750970L;

    /**
     * True for any non-null string that still has characters after String.trim(), so "ab " passes
     * and "   " or null fails; the UID's format is not checked here.
     */
    public static boolean isValidUid(final String uid) {
        if (uid == null) return false;
        final String trim = uid.trim();
        final int uidLength = trim.length();
        return uidLength != 0;
    }

    /**
     * Accepts four groups of four ASCII letters or digits joined by hyphens, such as
     * "ab12-CD34-ef56-7890", or anything UUID.fromString parses; a null argument throws from
     * String.matches.
     */
    public static boolean looksLikeUid(final String uid) {
        return uid.matches("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}") || isValidUuid(uid);
    }

    /**
     * UUID.fromString signals a bad format only by throwing IllegalArgumentException, so the
     * exception is the test result.
     */
    private static boolean isValidUuid(final String uid) {
        try {
            UUID.fromString(uid);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return true;
    }

    public static Predicate<Domain> ALL_HOSTS_MATCHER = domain -> true;

    /**
     * Linear scan that returns the first match or null; the comparison is exact, and
     * setHostIdentity stores Host identities lower-cased, so a mixed-case argument will not match
     * a Host.
     */
    public static Domain findHostByIdentity(String hostIdentity, Collection<? extends Domain> domains) {
        for (Domain domain : domains) {
            if (domain.getHostIdentity()
                    .equals(hostIdentity)) {
                return domain;
            }
        }
        return null;
    }

    public static Builder host() {
        return new Builder();
    }

    /**
     * Only policyCounter is left to default serialization; the transient fields below are written
     * and read by writeObject and readObject.
     */
    private transient String hostIdentity;
    private volatile String policyCounter;
    private transient volatile Long lastConnectionTime;
    private transient Map<String, String> statusInfo = new HashMap<>();
    private transient Map<String, Integer> mibVersions = new HashMap<>();
    private transient String displayName;
    private transient OperatingSystem operatingSystem;

    /**
     * Field initializers have run by the time the setters below execute, so they compare against
     * empty maps. The setters also normalize: the identity is lower-cased, status entries are
     * copied, and a null operating system becomes a placeholder.
     */
    private Host(Builder builder) {
        super(builder);
        setHostIdentity(builder.hostIdentity);
        setPolicyCounter(builder.policyCounter);
        setLastConnectionTime(builder.lastConnectionTime);
        setStatusInfo(builder.statusInfo);
        setMibVersions(builder.mibVersions);
        setOperatingSystem(builder.operatingSystem);
        setDisplayName(builder.displayName);

    }

    public boolean isRegistered() {
        return isIdAssigned();
    }

    public String getIdentity() {
        return getHostIdentity();
    }

    public String getAlias() {
        return getName();
    }

    /**
     * The builder copies everything, then the status entries are cleared; setStatusInfo copies the
     * empty map into a new HashMap, so the clone's status map stays mutable.
     */
    @Override
    public Host cloneForUpdate() {
        Host host = Host.host()
                .from(this)
                .build();
        host.setStatusInfo(Collections.emptyMap());
        return host;
    }

    @Override
    public DomainNodeType getType() {
        return DomainNodeType.HOST;
    }

    @Override
    public String getHostIdentity() {
        return hostIdentity;
    }

    @Override
    public boolean setHostIdentity(final String hostIdentity) {
        // Normalizing before comparing means "ABC" followed by "abc" leaves the field unchanged
        // and returns false.
        final String identity = StringUtils.toLowerCase(StringUtils.normalizeEmptyToNull(hostIdentity));
        if (ObjectUtils.notEqual(this.hostIdentity, identity)) {
            this.hostIdentity = identity;
            return true;
        }
        return false;
    }

    @Override
    public Long getLastConnectionTime() {
        return lastConnectionTime;
    }

    @Override
    public void setLastConnectionTime(Long lastConnectionTime) {
        this.lastConnectionTime = lastConnectionTime;
    }

    @Override
    public String getStatusInfo(String oid) {
        Objects.requireNonNull(oid);
        return statusInfo.get(oid);
    }

    @Override
    public boolean isStatusInfoEmpty() {
        return statusInfo.isEmpty();
    }

    /**
     * Fills and returns the caller's map instead of exposing the internal one; existing entries in
     * the caller's map with other keys are kept.
     */
    @Override
    public Map<String, String> getStatusInfoCopy(Map<String, String> statusInfoCopy) {
        Objects.requireNonNull(statusInfoCopy);
        statusInfoCopy.putAll(statusInfo);
        return statusInfoCopy;
    }

    @Override
    public boolean setStatusInfo(String oid, String value) {
        Objects.requireNonNull(oid);
        // A null value removes the key, and the result compares old and new, so putting "x" over
        // "x" or removing an absent key both return false.
        String oldValue = value != null ? statusInfo.put(oid, value) : statusInfo.remove(oid);
        return ObjectUtils.notEqual(oldValue, value);
    }

    /**
     * Replaces the whole map with a copy, dropping keys that are absent from the argument, but
     * only when the contents differ.
     */
    @Override
    public boolean setStatusInfo(Map<String, String> statusInfo) {
        Objects.requireNonNull(statusInfo);
        AssertUtils.checkContainsNoNulls(statusInfo.keySet());
        if (!this.statusInfo.equals(statusInfo)) {
            this.statusInfo = new HashMap<>(statusInfo);
            return true;
        }
        return false;
    }

    public void setMibVersions(final Map<String, Integer> mibVersions) {
        Objects.requireNonNull(mibVersions);
        AssertUtils.checkContainsNoNulls(mibVersions.keySet());
        if (!this.mibVersions.equals(mibVersions)) {
            // The argument map itself is kept, not a copy, so the caller's later changes to it
            // show through here.
            this.mibVersions = mibVersions;
        }
    }

    public Map<String, Integer> getMibVersionsCopy() {
        return new HashMap<>(mibVersions);
    }

    public Integer getMibVersion(String productOid) {
        Objects.requireNonNull(productOid);
        return mibVersions.get(productOid);
    }

    /**
     * @return true if any values were modified, false otherwise
     */

    @Override
    public boolean updateStatusInfo(Map<String, String> oidToValue) {
        Objects.requireNonNull(oidToValue);
        boolean changed = false;
        for (Map.Entry<String, String> entry : oidToValue.entrySet()) {
            String oid = entry.getKey();
            Objects.requireNonNull(oid);
            String value = entry.getValue();
            String oldValue = value != null ? statusInfo.put(oid, value) : statusInfo.remove(oid);
            changed |= ObjectUtils.notEqual(oldValue, value);
        }
        return changed;
    }

    @Override
    public boolean retainStatusInfo(Collection<String> oids) {
        Objects.requireNonNull(oids);
        AssertUtils.checkContainsNoNulls(oids);
        // Removes every status key not listed in oids, through the key-set view; returns true if
        // anything was removed.
        return statusInfo.keySet()
                .retainAll(oids);
    }

    @Override
    public String getPolicyCounter() {
        return policyCounter;
    }

    @Override
    public void setPolicyCounter(String policyCounter) {
        this.policyCounter = policyCounter;
    }

    @Override
    public String getCustomProperty(String propertyName) {
        // Both the looked-up name and the table's names are lower-cased, so the lookup ignores
        // case; if two rows differ only in case, the later row wins.
        return getCustomProperties(true).get(StringUtils.toLowerCase(propertyName));
    }

    @Override
    public Map<String, String> getCustomProperties() {
        return getCustomProperties(false);
    }

    /**
     * The custom properties are stored as JSON under one status key, as an array of rows. A
     * missing entry, a JSON null, or a parse failure yields an immutable empty map. Rows whose
     * length is not exactly 2 are skipped, so [["Owner","ops"],["x"]] gives {Owner=ops}. A parsed
     * result is a new mutable HashMap.
     */
    private Map<String, String> getCustomProperties(boolean propertyNamesToLowerCase) {
        String value = getStatusInfo("1.3.6.1.4.1.2213.11.2.90.80");
        if (value != null) {
            try {
                String[][] customPropertiesTable = JsonUtils.fromJson(value, String[][].class);
                if (customPropertiesTable != null) {
                    Map<String, String> customProperties = new HashMap<>(FCollections.getHashMapCapacity(customPropertiesTable.length));
                    for (String[] customPropertyRow : customPropertiesTable) {
                        if (customPropertyRow.length == 2) {
                            String propertyName = customPropertyRow[0];
                            if (propertyNamesToLowerCase) {
                                propertyName = StringUtils.toLowerCase(propertyName);
                            }
                            customProperties.put(propertyName, customPropertyRow[1]);
                        }
                    }
                    return customProperties;
                }
            } catch (IOException ignored) {
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void setCustomProperties(List<String[]> nameValuePairs) {
        // Replaces the whole table under that key; no earlier properties are merged in.
        setStatusInfo("1.3.6.1.4.1.2213.11.2.90.80", TableSerializationUtils.tableToJson(nameValuePairs));
    }

    public String getUid() {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.9");
    }

    public boolean setUid(final String uid) {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.9", uid);
    }

    public String getWinsName() {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.6");
    }

    public boolean setWinsName(final String winsName) {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.6", winsName);
    }

    public String getDnsNameList() {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.7");
    }

    public String getIpAddressList() {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.8");
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    @Override
    public void setOperatingSystem(OperatingSystem os) {
        // The placeholder (id 0, empty version, unknown type and architecture) keeps
        // operatingSystem non-null, which the platform getters and writeObject dereference.
        this.operatingSystem = Objects.nonNull(os) ? os : OperatingSystem.operatingSystem(0, "", OsType.UNKNOWN_TYPE, Architecture.UNKNOWN_ARCH);
    }

    /**
     * Platform values come from operatingSystem, not from the status entries that
     * Builder.platformId and its siblings write; the two agree only when they were set together.
     */
    public int getPlatformId() {
        return operatingSystem.getId();
    }

    /**
     * Platform values can change only through setOperatingSystem; this and the other platform
     * setters ignore their argument and return false.
     */
    public boolean setPlatformId(Integer platformId) {
        return false;
    }

    public String getPlatformVersion() {
        return operatingSystem.getVersion();
    }

    public boolean setPlatformVersion(String platformVersion) {
        return false;
    }

    public OsType getPlatformType() {
        return operatingSystem.getType();
    }

    public boolean setPlatformType(OsType osType) {
        return false;
    }

    public Architecture getPlatformArchitecture() {
        return operatingSystem.getArchitecture();
    }

    public boolean setPlatformArchitecture(Architecture architecture) {
        return false;
    }

    @Override
    public Collection<Host> getDescendantHosts(Collection<Host> hosts, Predicate<Domain> domainMatcher) {
        // Descendants are gathered first by Domain, then this host is added if the matcher accepts
        // it; the collection returned by super is the one filled and returned.
        hosts = super.getDescendantHosts(hosts, domainMatcher);
        if (domainMatcher.test(this)) {
            hosts.add(this);
        }
        return hosts;
    }

    @Override
    public boolean containsHosts() {
        return true;
    }

    @Override
    public void accept(DomainVisitor visitor) {
        // Domain's handling runs before visitHost, so a visitor sees the generic step first for
        // this node.
        super.accept(visitor);
        visitor.visitHost(this);
    }

    @Override
    public void acceptSelfOnly(DomainVisitor visitor) {
        super.acceptSelfOnly(visitor);
        visitor.visitHost(this);
    }

    /**
     * Falls back in order: trimmed name, displayName as is, trimmed host identity, numeric id
     * unless it is -1, then "". For example, with a blank name, a null displayName and the
     * identity "abc", it returns "abc".
     */
    @Override
    public String toString() {
        String name = HostNameUtils.getTrimmedString(getName());
        if (name != null) {
            return name;
        }
        if (!StringUtils.isBlank(displayName)) {
            return displayName;
        }
        String hostIdentity = HostNameUtils.getTrimmedString(getHostIdentity());
        if (hostIdentity != null) {
            return hostIdentity;
        }
        long id = getId();
        if (id != -1L) {
            return String.valueOf(id);
        }
        return "";
    }

    /**
     * Must read exactly what writeObject writes, in the same order and with the same types.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        hostIdentity = (String) in.readUnshared();
        long lastConnectionTimeValue = in.readLong();
        // The -1 sentinel stands for a null time, so a stored time of -1 also comes back as null.
        lastConnectionTime = lastConnectionTimeValue != -1 ? Long.valueOf(lastConnectionTimeValue) : null;
        displayName = (String) in.readUnshared();
        int platform = in.readInt();
        String version = (String) in.readUnshared();
        int osTypeId = in.readInt();
        // OS type and architecture travel as int ids and are looked up by their string form.
        OsType osType = OsType.getOsTypeById(String.valueOf(osTypeId));
        int archId = in.readInt();
        Architecture architecture = Architecture.getArchitectureById(String.valueOf(archId));
        String distribution = in.readUTF();
        operatingSystem = OperatingSystem.operatingSystem(platform, version, osType, architecture, distribution);
        int statusItemCount = in.readInt();
        // Capacity n + n/3 + 1 keeps n entries under the default 0.75 load factor without a
        // resize; for n = 6, the capacity is 9 and 6/9 < 0.75.
        statusInfo = new HashMap<>(statusItemCount + statusItemCount / 3 + 1);
        // Counts down from the stored count, reading one key and one value per entry.
        for (int i = statusItemCount; --i >= 0; ) {
            statusInfo.put((String) in.readObject(), (String) in.readObject());
        }
        // MIB versions are not part of the stream, so a deserialized host always starts with none.
        mibVersions = new HashMap<>();
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.defaultWriteObject();
        objectOutputStream.writeUnshared(hostIdentity);
        // Writes -1 for a null time, the value readObject maps back to null.
        objectOutputStream.writeLong(lastConnectionTime != null ? lastConnectionTime.longValue() : -1);
        objectOutputStream.writeUnshared(displayName);
        objectOutputStream.writeInt(operatingSystem.getId());
        objectOutputStream.writeUnshared(operatingSystem.getVersion());
        objectOutputStream.writeInt(operatingSystem.getType()
                .getId());
        objectOutputStream.writeInt(operatingSystem.getArchitecture()
                .getId());
        objectOutputStream.writeUTF(operatingSystem.getDistribution());
        objectOutputStream.writeInt(statusInfo.size());
        for (Map.Entry<String, String> stringStringEntry : statusInfo.entrySet()) {
            objectOutputStream.writeObject(stringStringEntry.getKey());
            objectOutputStream.writeObject(stringStringEntry.getValue());
        }
    }

    /**
     * Collects the values a Host is built from; status entries accumulate across calls, and a
     * later call for the same key overwrites the earlier value.
     */
    public static class Builder extends Domain.Builder<Builder, Host> {
        private String hostIdentity;
        private String policyCounter;
        private Long lastConnectionTime;
        private Map<String, String> statusInfo = new HashMap<>();
        private Map<String, Integer> mibVersions = new HashMap<>();
        private String displayName;
        private OperatingSystem operatingSystem;

        private Builder() {
        }

        public Builder identity(String hostIdentity) {
            this.hostIdentity = hostIdentity;
            return this;
        }

        public Builder lastConnectionTime(Long lastConnectionTime) {
            this.lastConnectionTime = lastConnectionTime;
            return this;
        }

        public Builder policyCounter(String policyCounter) {
            this.policyCounter = policyCounter;
            return this;
        }

        public Builder statusInfo(final String oid, final String value) {
            statusInfo.put(oid, value);
            return this;
        }

        public Builder statusInfo(final Map<String, String> statusInfo) {
            this.statusInfo.putAll(statusInfo);
            return this;
        }

        public Builder mibVersions(Map<String, Integer> mibVersions) {
            this.mibVersions.putAll(mibVersions);
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder operatingSystem(OperatingSystem os) {
            this.operatingSystem = os;
            return this;
        }

        /**
         * Sets the operating system and also copies its id, version, type and architecture into
         * status entries; os must not be null.
         */
        public Builder operatingSystemAndStatus(OperatingSystem os) {
            return operatingSystem(os)
                    .platformId(os.getId())
                    .platformVersion(os.getVersion())
                    .platformType(os.getType())
                    .platformArchitecture(os.getArchitecture());
        }

        public Builder winsName(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.6", value);
        }

        public Builder dnsNames(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.7", value);
        }

        public Builder ipAddresses(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.8", value);
        }

        public Builder uid(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.9", value);
        }

        public Builder customProperty(final String key, final String value) {
            // Stores a one-row table, so a second customProperty call replaces the first pair
            // instead of adding to it.
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.80", JsonUtils.toJson(Collections.singletonList(FCollections.asArray(key, value))));
        }

        public Builder platformId(final int id) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.4", Integer.toString(id));
        }

        public Builder platformVersion(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.5", value);
        }

        public Builder platformType(final OsType type) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.20", type != null ? type.getIdString() : null);
        }

        public Builder platformArchitecture(final Architecture architecture) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.30", architecture != null ? architecture.getIdString() : null);
        }

        public Builder directoryDn(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.60", value);
        }

        public Builder directoryGuid(final String value) {
            return statusInfo("1.3.6.1.4.1.2213.11.2.90.70", value);
        }

        @NotNull
        public Builder product(@NotNull final ProductEdition product) {
            return statusInfo("windows.secl.subscriptions.product_id", String.valueOf(product.getId()));
        }

        @Override
        public Builder from(Host that) {
            // Copies this host's own fields first and then lets Domain.Builder copy the inherited
            // ones; the status and MIB maps are merged as copies.
            identity(that.getHostIdentity())
                    .policyCounter(that.getPolicyCounter())
                    .lastConnectionTime(that.getLastConnectionTime())
                    .statusInfo(that.getStatusInfoCopy())
                    .mibVersions(that.getMibVersionsCopy())
                    .operatingSystem(that.getOperatingSystem())
                    .displayName(that.getDisplayName());
            return super.from(that);
        }

        @Override
        public Host build() {
            return new Host(this);
        }
    }
}
