/*
 * Models a host as a domain node whose descriptive data (UID, WINS and DNS names, IP list,
 * platform fields, custom properties) lives as string values in a status-info map keyed by dotted
 * strings. Setters report whether the stored value changed, and a null value removes the key. The
 * identity is stored trimmed-to-null and lower case. The identity, last connection time and status
 * map are transient and are written by the custom serialization methods after the default fields.
 * toString picks a display name by falling back through several of these values.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspm.platform.Platform;
import com.telteno.fspm.platform.PlatformArchitecture;
import com.telteno.fspm.platform.PlatformType;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Host extends Domain
{
    private static final long serialVersionUID = -4115380682597750970L;

    /**
     * Accepts a trimmed string of 1 to 64 ASCII letters, digits or dashes, scanned from the end;
     * null, blank or longer input gives false, while " ab-12 " trims to length 5 and passes.
     */
    public static boolean isValidUid(String uid)
    {
        if (uid == null)
            return false;
        uid = uid.trim();
        int len = uid.length();
        if (len == 0 || len > 64)
            return false;
        int i = len;
        while (--i >= 0)
        {
            char c = uid.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '-')
                return false;
        }
        return true;
    }

    /**
     * Returns true if the given string resembles a host UID: four groups of
     * four alphanumeric characters separated by dashes, or a UUID.
     */
    public static boolean looksLikeUid(String uid)
    {
        // matches is called directly, so a null argument throws NullPointerException;
        // "ab12-CD34-ef56-7890" passes the first pattern, and anything else must parse as a UUID.
        return uid.matches("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}")
                || isValidUuid(uid);
    }

    private static boolean isValidUuid(String uid)
    {
        try {
            // UUID.fromString throws IllegalArgumentException on malformed input, which is turned
            // into false.
            UUID.fromString(uid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Linear scan that returns the first domain whose identity equals the argument, or null. Host
     * identities are stored lower case, so an upper-case argument will not match a Host.
     */
    public static Domain findHostByIdentity(String hostIdentity,
            Collection<? extends Domain> domains)
    {
        for (Domain domain : domains)
        {
            if (domain.getHostIdentity().equals(hostIdentity))
                return domain;
        }
        return null;
    }

    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it
     * explicitly.
     */
    private transient String hostIdentity;

    private volatile String policyCounter;
    /**
     * Null means no connection time is known; it is serialized as -1.
     */
    private transient volatile Long lastConnectionTime;
    private boolean fullStatus;

    /**
     * Transient, so its entries are written by writeObject as a count followed by key and value
     * pairs.
     */
    private transient Map<String, String> statusInfo = new HashMap<String, String>();

    /**
     * Creates an empty Host object.
     */
    public Host()
    {
    }

    /**
     * Creates a Host object with its hostIdentity set.
     */
    public Host(String hostIdentity)
    {
        setHostIdentity(hostIdentity);
    }

    public Host(Host that)
    {
        super(that);
        // Entries are copied into this object's own map, so the copy and the source do not share
        // status storage.
        this.hostIdentity = that.hostIdentity;
        this.policyCounter = that.policyCounter;
        this.lastConnectionTime = that.lastConnectionTime;
        this.fullStatus = that.fullStatus;
        this.statusInfo.putAll(that.statusInfo);
    }

    @Override
    public Host cloneForUpdate()
    {
        Host host = new Host(this);
        // When the source has full status, the clone's status map is replaced by an empty one
        // instead of the copied entries.
        if (this.fullStatus)
            host.setStatusInfo(Collections.<String, String> emptyMap());
        return host;
    }

    @Override
    public String getHostIdentity()
    {
        return this.hostIdentity;
    }

    @Override
    public boolean setHostIdentity(String hostIdentity)
    {
        // Empty input becomes null before lower-casing, so "ABC" and "abc" count as the same
        // identity and setting either returns false once the other is stored.
        hostIdentity = StringUtils.toLowerCase(StringUtils.normalizeEmptyToNull(hostIdentity));
        if (ObjectUtils.notEqual(this.hostIdentity, hostIdentity))
        {
            this.hostIdentity = hostIdentity;
            return true;
        }
        return false;
    }

    public boolean isUidUsedAsIdentity()
    {
        String identity = getHostIdentity();
        // Case-insensitive comparison with the UID status value; false when there is no identity.
        return identity != null && identity.equalsIgnoreCase(getUid());
    }

    @Override
    public Long getLastConnectionTime()
    {
        return this.lastConnectionTime;
    }

    @Override
    public void setLastConnectionTime(Long lastConnectionTime)
    {
        this.lastConnectionTime = lastConnectionTime;
    }

    @Override
    public boolean isFullStatus()
    {
        return this.fullStatus;
    }

    @Override
    public boolean setFullStatus(boolean fullStatus)
    {
        if (this.fullStatus != fullStatus)
        {
            this.fullStatus = fullStatus;
            return true;
        }
        return false;
    }

    @Override
    public String getStatusInfo(String oid)
    {
        AssertUtils.checkParamIsNotNull(oid);

        return this.statusInfo.get(oid);
    }

    @Override
    public boolean isStatusInfoEmpty()
    {
        return this.statusInfo.isEmpty();
    }

    @Override
    public Map<String, String> getStatusInfoCopy(Map<String, String> statusInfoCopy)
    {
        AssertUtils.checkParamIsNotNull(statusInfoCopy);

        statusInfoCopy.putAll(this.statusInfo);
        return statusInfoCopy;
    }

    @Override
    public boolean setStatusInfo(String oid, String value)
    {
        AssertUtils.checkParamIsNotNull(oid);

        // put returns the previous value and remove returns the removed one, so storing an equal
        // value or removing an absent key both give false.
        String oldValue = value != null ? this.statusInfo.put(oid, value) : this.statusInfo.remove(oid);
        return ObjectUtils.notEqual(oldValue, value);
    }

    @Override
    public boolean setStatusInfo(Map<String, String> statusInfo)
    {
        AssertUtils.checkParamIsNotNull(statusInfo);
        AssertUtils.checkContainsNoNulls(statusInfo.keySet());

        // An equal map leaves the current one in place and reports no change; otherwise a fresh
        // HashMap copy is stored, so later changes to the argument do not reach this host.
        if (this.statusInfo.equals(statusInfo))
        {
            return false;
        }
        this.statusInfo = new HashMap<String, String>(statusInfo);
        return true;
    }

    @Override
    public boolean updateStatusInfo(Map<String, String> oidToValue)
    {
        AssertUtils.checkParamIsNotNull(oidToValue);

        boolean changed = false;
        // Entries are applied one at a time with the same null-removes rule, and |= keeps
        // processing after the first change. A null key fails its check only after earlier entries
        // were already applied.
        for (Map.Entry<String, String> entry : oidToValue.entrySet())
        {
            String oid = entry.getKey();
            AssertUtils.checkParamIsNotNull(oid);
            String value = entry.getValue();
            String oldValue = value != null ? this.statusInfo.put(oid, value) : this.statusInfo.remove(oid);
            changed |= ObjectUtils.notEqual(oldValue, value);
        }
        return changed;
    }

    @Override
    public boolean retainStatusInfo(Collection<String> oids)
    {
        AssertUtils.checkParamIsNotNull(oids);
        AssertUtils.checkContainsNoNulls(oids);

        // retainAll on the key-set view removes the matching map entries and returns true only if
        // something was removed.
        return this.statusInfo.keySet().retainAll(oids);
    }

    @Override
    public String getPolicyCounter()
    {
        return this.policyCounter;
    }

    @Override
    public void setPolicyCounter(String policyCounter)
    {
        this.policyCounter = policyCounter;
    }

    @Override
    public String getCustomProperty(String propertyName)
    {
        return getCustomProperties(true).get(StringUtils.toLowerCase(propertyName));
    }

    @Override
    public Map<String, String> getCustomProperties()
    {
        return getCustomProperties(false);
    }

    /**
     * The value is JSON for an array of name/value rows, e.g. [["Owner","a"],["Site","b"]] gives
     * two entries. Rows whose length is not 2 are skipped, and a missing value, unparsable JSON or
     * a null parse result gives an immutable empty map. Lower-casing names is what lets
     * getCustomProperty match names case-insensitively.
     */
    private Map<String, String> getCustomProperties(boolean propertyNamesToLowerCase)
    {
        String value = getStatusInfo("1.3.6.1.4.1.2213.11.2.90.80");
        if (value != null)
        {
            try
            {
                String[][] customPropertiesTable = new Gson().fromJson(value, String[][].class);
                if (customPropertiesTable != null)
                {
                    // Capacity is 1.5 times the row count, e.g. 4 rows give 6, keeping the entries
                    // under HashMap's default 0.75 load factor.
                    Map<String, String> customProperties = new HashMap<String, String>(customPropertiesTable.length +
                            customPropertiesTable.length / 2);
                    for (String[] customPropertyRow : customPropertiesTable)
                    {
                        if (customPropertyRow.length == 2)
                        {
                            String propertyName = customPropertyRow[0];
                            if (propertyNamesToLowerCase)
                                propertyName = StringUtils.toLowerCase(propertyName);
                            customProperties.put(propertyName, customPropertyRow[1]);
                        }
                    }
                    return customProperties;
                }
            }
            catch (JsonParseException ignored)
            {
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void setCustomProperties(String[][] nameValuePairs)
    {
        // Written as JSON under the same key that getCustomProperties reads, through
        // setStatusInfo, so the change flag is discarded.
        setStatusInfo("1.3.6.1.4.1.2213.11.2.90.80", new Gson().toJson(nameValuePairs));
    }

    /**
     * Returns the UID status info value, or null if it is not set.
     */
    public String getUid()
    {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.9");
    }

    public boolean setUid(String uid)
    {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.9", uid);
    }

    /**
     * Returns the WINS name status info value, or null if it is not set.
     */
    public String getWinsName()
    {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.6");
    }

    public boolean setWinsName(String winsName)
    {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.6", winsName);
    }

    /**
     * Returns list of all currently known DNS names of the host, separated by
     * whitespace characters, or null if it is not set. If the host's name is
     * not set (or is blank), this name may be used as the Host's name.
     */
    public String getDnsNameList()
    {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.7");
    }

    public boolean setDnsNameList(String dnsNames)
    {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.7", dnsNames);
    }

    /**
     * Returns the list of all currently assigned IP addresses, or null if it is
     * not set.
     */
    public String getIpAddressList()
    {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.8");
    }

    public boolean setIpAddressList(String ipAddressList)
    {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.8", ipAddressList);
    }

    /**
     * Returns the platform built from the platform status info values.
     */
    public Platform getPlatform()
    {
        return Platform.getPlatform(getPlatformId(), getPlatformVersion(), getPlatformType(),
                getPlatformArchitecture());
    }

    /**
     * Returns the platform id status info value, or 0 if it cannot be parsed.
     */
    public int getPlatformId()
    {
        try
        {
            // Any parse failure yields 0 instead of an exception.
            return IntegerUtils.parseInt(getStatusInfo("1.3.6.1.4.1.2213.11.2.90.4"));
        }
        catch (FNumberFormatException e)
        {
            return 0;
        }
    }

    public boolean setPlatformId(Integer platformId)
    {
        // A null id removes the key; otherwise its decimal text is stored.
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.4", platformId != null ? platformId.toString() : null);
    }

    /**
     * Returns platform version status info, or null if it is not set.
     */
    public String getPlatformVersion()
    {
        return getStatusInfo("1.3.6.1.4.1.2213.11.2.90.5");
    }

    public boolean setPlatformVersion(String platformVersion)
    {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.5", platformVersion);
    }

    /**
     * Returns the platform type given by the status info.
     */
    public PlatformType getPlatformType()
    {
        return PlatformType.getPlatformTypeById(getStatusInfo("1.3.6.1.4.1.2213.11.2.90.20"));
    }

    public boolean setPlatformType(PlatformType platformType)
    {
        // Stored as the type's id string, which getPlatformType turns back into a type.
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.20", platformType != null ? platformType.getIdString() : null);
    }

    /**
     * Returns the platform architecture given by the status info.
     */
    public PlatformArchitecture getPlatformArchitecture()
    {
        return PlatformArchitecture.getPlatformArchitectureById(getStatusInfo("1.3.6.1.4.1.2213.11.2.90.30"));
    }

    public boolean setPlatformArchitecture(PlatformArchitecture platformArchitecture)
    {
        return setStatusInfo("1.3.6.1.4.1.2213.11.2.90.30",
                platformArchitecture != null ? platformArchitecture.getIdString() : null);
    }

    @Override
    public List<Host> getDescendantHosts(List<Host> hosts)
    {
        hosts = super.getDescendantHosts(hosts);
        // This host is added after whatever the superclass collected into the list.
        hosts.add(this);
        return hosts;
    }

    @Override
    public boolean containsHosts()
    {
        return true;
    }

    @Override
    public void accept(DomainVisitor visitor)
    {
        // The superclass is visited first, then visitHost is called.
        super.accept(visitor);
        visitor.visitHost(this);
    }

    /**
     * Returns a name that can be shown to the user.
     */
    @Override
    public String toString()
    {
        // Fallback order: name, WINS name, DNS list, IP list, identity, id; each candidate is
        // trimmed and skipped only when null or empty.
        String name = getTrimmedString(getName());
        if (name != null)
            return name;

        String winsName = getTrimmedString(getWinsName());
        if (winsName != null)
            return winsName;

        String dnsNameList = getTrimmedString(getDnsNameList());
        // A DNS list equal to the default localhost name is skipped. For lists, only the first
        // space-separated item is shown.
        if (dnsNameList != null && !isDnsMeaningless(dnsNameList))
            return StringUtils.getFirstItemFromSpaceSeparatedList(dnsNameList);

        String ipAddressList = getTrimmedString(getIpAddressList());
        if (ipAddressList != null)
            return StringUtils.getFirstItemFromSpaceSeparatedList(ipAddressList);

        String hostIdentity = getTrimmedString(getHostIdentity());
        if (hostIdentity != null)
            return hostIdentity;

        long id = getId();
        // An id of -1 counts as no id, and then the empty string is returned.
        if (id != -1)
            return String.valueOf(id);

        return "";
    }

    private boolean isDnsMeaningless(String dnsNameList)
    {
        return dnsNameList.equalsIgnoreCase("localhost.localdomain");
    }

    private static String getTrimmedString(String s)
    {
        // Null and empty map to null; a whitespace-only string trims to "" rather than null.
        if (StringUtils.isNullOrEmpty(s))
            return null;
        else
            return s.trim();
    }

    /**
     * Reads in exactly the order writeObject writes: default fields, identity, connection time,
     * entry count, then key and value pairs; changing one method without the other breaks the
     * stream format.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        this.hostIdentity = (String) in.readUnshared();
        long lastConnectionTimeValue = in.readLong();
        // -1 is read back as no connection time.
        this.lastConnectionTime = lastConnectionTimeValue != -1 ? LongUtils.asLong(lastConnectionTimeValue) : null;
        int statusItemCount = in.readInt();
        // Capacity is count + count/3 + 1, e.g. 9 entries give 13, so the map is filled to under
        // the 0.75 load factor.
        this.statusInfo = new HashMap<String, String>(statusItemCount + statusItemCount / 3 + 1);
        for (int i = statusItemCount; --i >= 0;)
        {
            statusInfo.put((String) in.readObject(), (String) in.readObject());
        }
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        out.defaultWriteObject();
        out.writeUnshared(this.hostIdentity);
        // A missing time is written as -1, so a stored time of exactly -1 reads back as null.
        out.writeLong(this.lastConnectionTime != null ? this.lastConnectionTime.longValue() : -1);
        out.writeInt(this.statusInfo.size());
        for (Map.Entry<String, String> entry : this.statusInfo.entrySet())
        {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }
    }
}
