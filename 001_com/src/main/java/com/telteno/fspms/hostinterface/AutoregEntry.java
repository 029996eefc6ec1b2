/*
 * Table of the autoreg file entries: each constant gives the INI key, the section it is read from
 * (AutoregFileParser.IDENTITY or PLATFORM) and the OID under which its value is reported. Four
 * entries belong to the identity section and six to the platform section.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.util.IniFile;

enum AutoregEntry {

    /**
     * All ten OIDs share one prefix and differ only in their last arc.
     */
    WINS(new IniFile.ByteString("wins_name"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.6"),
    DNS(new IniFile.ByteString("dns_names"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.7"),
    IP(new IniFile.ByteString("ip_addresses"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.8"),
    UID(new IniFile.ByteString("uid"), AutoregFileParser.IDENTITY, "1.3.6.1.4.1.2213.11.2.90.9"),
    PLATFORM_ID(new IniFile.ByteString("os_name"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.4"),
    PLATFORM_VERSION(new IniFile.ByteString("os_version"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.5"),
    PLATFORM_TYPE(new IniFile.ByteString("os_type"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.20"),
    PLATFORM_ARCH(new IniFile.ByteString("os_architecture"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.30"),
    PLATFORM_TYPE_EXTENDED(new IniFile.ByteString("os_type_extended"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.40"),
    PLATFORM_SERVICE_PACK(new IniFile.ByteString("os_service_pack_version"), AutoregFileParser.PLATFORM, "1.3.6.1.4.1.2213.11.2.90.50");

    /**
     * Key and section are held as IniFile byte strings to match the byte-level INI API rather than
     * Java strings.
     */
    private final IniFile.ByteString key;
    private final IniFile.ByteString sectionName;
    private final String oid;

    AutoregEntry(IniFile.ByteString key, IniFile.ByteString sectionName, String oid) {
        this.key = key;
        this.sectionName = sectionName;
        this.oid = oid;
    }

    IniFile.ByteString getSection() {
        return sectionName;
    }

    IniFile.ByteString getKey() {
        return key;
    }

    String getOid() {
        return oid;
    }
}
