/*
 * Represents one AD computer account, built either from a tree item through newComputer or from
 * raw search attributes through the mapper that computerMapper returns. Code that already has
 * stored times and the admin ignore flag can pass them through the public constructor instead.
 * Both factory paths read the same attributes through LdapItemMapper helpers, set both times to 0
 * and ignoredByAdmin to false, and derive disabled from userAccountControl. Instances are
 * immutable and serializable, and so is the nested mapper, since it is an AttributeMapper.
 */
package com.telteno.fsa.ad.ldap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.naming.directory.Attributes;

import static com.telteno.fsa.ad.ldap.LdapItemMapper.DISTINGUISHED_NAME;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.DNS_HOST_NAME;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.NAME;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.OBJECT_GUID;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.OPERATING_SYSTEM;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.OPERATING_SYSTEM_VERSION;
import static com.telteno.fsa.ad.ldap.LdapItemMapper.USER_ACCOUNT_CONTROL;

/**
 * An Active Directory computer account, as found in AD or as stored among the unmanaged hosts.
 * The times are 0 for a computer just read from AD.
 */
public class Computer implements Serializable {

    private static final long serialVersionUID = -7385287530981530286L;

    private final String hostName;
    private final String distinguishedName;
    private final String operatingSystem;
    private final String operatingSystemVersion;
    private final String dnsName;
    /**
     * ComputerMapper only builds a computer when objectGUID was present, so its GUID string always
     * comes from the entry.
     */
    private final ObjectGuid guid;
    /**
     * True only when userAccountControl parses as an integer with the 0x2 bit set; a missing or
     * non-numeric value gives false.
     */
    private final boolean disabled;
    /**
     * Both factory methods store 0 here and in lastUpdatedTime; only the public constructor sets
     * other values.
     */
    private final long originallyFoundTime;
    private final long lastUpdatedTime;
    private final boolean ignoredByAdmin;

    public Computer(String hostName, String distinguishedName, String operatingSystem, String operatingSystemVersion,
                    String dnsName, ObjectGuid guid, boolean disabled, long originallyFoundTime, long lastUpdatedTime,
                    boolean ignoredByAdmin) {
        this.hostName = hostName;
        this.distinguishedName = distinguishedName;
        this.operatingSystem = operatingSystem;
        this.operatingSystemVersion = operatingSystemVersion;
        this.dnsName = dnsName;
        this.guid = guid;
        this.disabled = disabled;
        this.originallyFoundTime = originallyFoundTime;
        this.lastUpdatedTime = lastUpdatedTime;
        this.ignoredByAdmin = ignoredByAdmin;
    }

    /**
     * Builds the computer from an item of a directory tree; the item must be a computer read by
     * {@link LdapItemMapper}.
     */
    public static Computer newComputer(LdapItem item) {
        // The host name is the item's name, which LdapItemMapper has already replaced with the
        // leftmost RDN value when the entry had no name, so "CN=PC01,OU=Hosts,DC=example,DC=com"
        // gives "PC01". The OS, version, DNS name and userAccountControl come from the item's kept
        // map and are null when absent.
        return new Computer(item.getName(), item.getDn(), item.getAttribute(OPERATING_SYSTEM),
                item.getAttribute(OPERATING_SYSTEM_VERSION), item.getAttribute(DNS_HOST_NAME),
                ObjectGuid.objectGuid(item.getObjectGuid()),
                LdapItemMapper.isDisabled(item.getAttribute(USER_ACCOUNT_CONTROL)), 0, 0, false);
    }

    /**
     * Maps computer entries; use it with the "(objectCategory=computer)" filter.
     */
    public static AttributeMapper<Computer> computerMapper() {
        // Each call returns a new mapper; it has no fields, so all instances behave the same.
        return new ComputerMapper();
    }

    public String getHostName() {
        return hostName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public String getDnsName() {
        return dnsName;
    }

    public ObjectGuid getGuid() {
        return guid;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public long getOriginallyFoundTime() {
        return originallyFoundTime;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public boolean isIgnoredByAdmin() {
        return ignoredByAdmin;
    }

    @Override
    public String toString() {
        return hostName + " (" + distinguishedName + ", " + guid + ")";
    }

    private static final class ComputerMapper implements AttributeMapper<Computer> {

        private static final long serialVersionUID = 1879526204325541042L;

        /**
         * Every attribute that apply reads has to be listed here, because the search only returns
         * these; an attribute left out would make getString return null.
         */
        private static final List<String> ATTRIBUTES = Arrays.asList(NAME, DISTINGUISHED_NAME, OBJECT_GUID,
                DNS_HOST_NAME, OPERATING_SYSTEM, OPERATING_SYSTEM_VERSION, USER_ACCOUNT_CONTROL);

        @Override
        public List<String> getAttributes() {
            return ATTRIBUTES;
        }

        /**
         * Entries without a GUID cannot be told apart later and are skipped.
         */
        @Override
        public Computer apply(Attributes attributes) {
            // getGuid turns the binary objectGUID into its string form; without a GUID the entry
            // is skipped by returning null.
            String guid = LdapItemMapper.getGuid(attributes);
            if (guid == null) {
                return null;
            }
            // Unlike LdapItemMapper, there is no fallback from name to the DN, so hostName is null
            // when the entry lacks name.
            return new Computer(LdapItemMapper.getString(attributes, NAME),
                    LdapItemMapper.getString(attributes, DISTINGUISHED_NAME),
                    LdapItemMapper.getString(attributes, OPERATING_SYSTEM),
                    LdapItemMapper.getString(attributes, OPERATING_SYSTEM_VERSION),
                    LdapItemMapper.getString(attributes, DNS_HOST_NAME), ObjectGuid.objectGuid(guid),
                    LdapItemMapper.isDisabled(LdapItemMapper.getString(attributes, USER_ACCOUNT_CONTROL)), 0, 0, false);
        }
    }
}
