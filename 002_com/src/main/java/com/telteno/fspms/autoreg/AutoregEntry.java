/*
 * Maps each autoreg file entry the parser reads to its ini key, its section
 * (AutoregFileParser.IDENTITY or PLATFORM) and the OID under which the value is stored as host
 * status info. AutoregFileParser reads every constant, copies the values into a Host by OID, and
 * uses four of them to pick the host identity.
 */
package com.telteno.fspms.autoreg;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.IniFile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

enum AutoregEntry {
    /**
     * Identity-section entries. Unless a constant overrides getIdentity, its whole value is used
     * as the host identity.
     */
    WINS(new IniFile.ByteString("wins_name"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.6"),
    /**
     * DNS and IP values may list several space-separated items, and only the first becomes the
     * identity, e.g. "nameA nameB" gives "nameA".
     */
    DNS(new IniFile.ByteString("dns_names"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.7") {
        @Override
        public String getIdentity(String value) {
            return StringUtils.getFirstItemFromSpaceSeparatedList(value);
        }
    },
    IP(new IniFile.ByteString("ip_addresses"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.8") {
        @Override
        public String getIdentity(String value) {
            return StringUtils.getFirstItemFromSpaceSeparatedList(value);
        }
    },
    UID(new IniFile.ByteString("uid"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.9"),
    PLATFORM_ID(new IniFile.ByteString("os_name"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.4"),
    PLATFORM_VERSION(new IniFile.ByteString("os_version"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.5"),
    PLATFORM_TYPE(new IniFile.ByteString("os_type"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.20"),
    PLATFORM_ARCH(new IniFile.ByteString("os_architecture"), AutoregFileParser.PLATFORM,
                  "1.3.6.1.4.1.2213.11.2.90.30"),
    PLATFORM_TYPE_EXTENDED(new IniFile.ByteString("os_type_extended"), AutoregFileParser.PLATFORM,
                           "1.3.6.1.4.1.2213.11.2.90.40"),
    PLATFORM_SERVICE_PACK(new IniFile.ByteString("os_service_pack_version"), AutoregFileParser.PLATFORM,
                          "1.3.6.1.4.1.2213.11.2.90.50");

    private final IniFile.ByteString key;
    private final IniFile.ByteString sectionName;
    private final String oid;

    AutoregEntry(IniFile.ByteString key, IniFile.ByteString sectionName, String oid) {
        this.key = key;
        this.sectionName = sectionName;
        this.oid = oid;
    }

    public IniFile.ByteString getSection() {
        return sectionName;
    }

    public IniFile.ByteString getKey() {
        return key;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Default for constants without an override: the value unchanged.
     */
    public String getIdentity(String value) {
        return value;
    }

    /**
     * Built once during class initialization: the OIDs of all ten constants plus one more that has
     * no constant, eleven in total, wrapped as an unmodifiable set.
     */
    static Set<String> AUTOREG_OIDS;

    static {
        // Capacity 16 holds the eleven OIDs.
        Set<String> oids = new HashSet<String>(16);
        for (AutoregEntry entry : values()) {
            oids.add(entry.getOid());
        }
        oids.add("1.3.6.1.4.1.2213.11.2.90.80");
        AUTOREG_OIDS = Collections.unmodifiableSet(oids);
    }
}
