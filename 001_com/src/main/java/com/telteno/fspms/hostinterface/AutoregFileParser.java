/*
 * Reads an autoreg INI file from a stream and turns its identity and custom values into a
 * PolicyValuesCollector. parse runs a fixed sequence: load the file, check the header version and
 * encoding, read every AutoregEntry, and merge the DHCP lists into the DNS and IP entries. It then
 * requires at least one host identity, copies the entries into the collector by OID, and adds the
 * custom section as a table. The loaded IniFile and the entries map are instance fields shared by
 * these steps, so each step depends on the ones before it having run.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspm.policy.file.PolicyValuesCollector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The autoreg file is parsed and the values are added to {@link PolicyValuesCollector}. <br>
 * <br>
 * There might be used strings in autoreg file that can't be converted from UTF8 bytes (because they are illegal)
 * then these strings are used as is.
 */
public final class AutoregFileParser {
    /**
     * Section names with package visibility, so other classes in this package can refer to the
     * same sections.
     */
    static final IniFile.ByteString IDENTITY = new IniFile.ByteString("identity");
    static final IniFile.ByteString PLATFORM = new IniFile.ByteString("platform");

    private static final int AUTOREG_FILE_FORMAT_VERSION = 1;
    private static final IniFile.ByteString HEADER = new IniFile.ByteString("header");
    private static final IniFile.ByteString CUSTOM = new IniFile.ByteString("custom");
    private static final IniFile.ByteString ENCODING_ENTRY = new IniFile.ByteString("message_encoding");
    private static final IniFile.ByteString FORMAT_VERSION_ENTRY = new IniFile.ByteString("message_version");
    private static final IniFile.ByteString DHCP_IP_ADDRESSES_ENTRY = new IniFile.ByteString("dhcp_ip_addresses");
    private static final IniFile.ByteString DHCP_DNS_NAMES_ENTRY = new IniFile.ByteString("dhcp_dns_names");
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final IniFile autoregFile = new IniFile();
    /**
     * Decoded non-blank values keyed by entry. It is filled by readAutoregEntries, and only DNS
     * and IP are later rewritten by mergeEntries.
     */
    private final Map<AutoregEntry, String> entries = new HashMap<>();

    public PolicyValuesCollector parse(final InputStream in) throws IOException, FileFormatException {
        Objects.requireNonNull(in);
        PolicyValuesCollector collector = new PolicyValuesCollector();
        // Everything after this reads from the loaded file. The header checks come first, so a
        // file with the wrong version or encoding is rejected before any value is decoded.
        autoregFile.load(in, Collections.singleton(CUSTOM));
        checkFormatVersion();
        checkEncoding();
        readAutoregEntries();
        // Runs after readAutoregEntries, so DNS names or IP addresses that come only from the DHCP
        // entries also count as an identity.
        checkHostIdentity();
        entries.forEach((key, value) -> collector.addValue(key.getOid(), value));
        addCustomPropertiesIfAny(collector);
        return collector;
    }

    /**
     * For example, "1" passes, "2" fails as unsupported, and "abc" fails as invalid through the
     * wrapped FNumberFormatException.
     */
    private void checkFormatVersion() throws FileFormatException {
        String stringValue = getMandatoryEntry(HEADER, FORMAT_VERSION_ENTRY);
        try {
            int version = IntegerUtils.parseInt(stringValue);
            if (version != AUTOREG_FILE_FORMAT_VERSION) {
                throw new FileFormatException("Unsupported file format version: " + stringValue);
            }
        } catch (FNumberFormatException e) {
            throw new FileFormatException("Invalid file format version: " + stringValue, e);
        }
    }

    private void checkEncoding() throws FileFormatException {
        String value = getMandatoryEntry(HEADER, ENCODING_ENTRY);
        // The comparison ignores case, so "utf-8" is accepted, while "UTF8" or "ISO-8859-1" is
        // rejected.
        if (!StringUtils.equalIgnoreCase(value, "UTF-8")) {
            throw new FileFormatException("Unsupported file encoding: " + value);
        }
    }

    /**
     * A blank value is treated the same as a missing one. The error names both the entry and the
     * section.
     */
    private String getMandatoryEntry(IniFile.ByteString section, IniFile.ByteString entry) throws FileFormatException {
        String value = autoregFile.getString(section, entry);
        if (StringUtils.isBlank(value)) {
            throw new FileFormatException(entry + " entry in section [" + section + "] is missing");
        }
        return value;
    }

    private void checkHostIdentity() throws FileFormatException {
        // Only UID, WINS, DNS and IP count as a host identity. Any one of them that holds a
        // non-blank value is enough.
        for (AutoregEntry entry : Arrays.asList(AutoregEntry.UID, AutoregEntry.WINS, AutoregEntry.DNS, AutoregEntry.IP)) {
            if (entries.keySet().contains(entry)) {
                // at least some kind of host identity is present
                return;
            }
        }
        throw new FileFormatException("Host identity is missing");
    }

    private void readAutoregEntries() {
        for (AutoregEntry entry : AutoregEntry.values()) {
            readEntry(entry);
        }

        // Unlike all other values in autoreg file, DHCP entries contain multiple space separated values
        // that should be appended to respective DNS or IP entry
        String dhcpDns = decodeFromUtf8(IDENTITY, DHCP_DNS_NAMES_ENTRY);
        if (!StringUtils.isBlank(dhcpDns)) {
            mergeEntries(AutoregEntry.DNS, dhcpDns);
        }

        String dhcpIp = decodeFromUtf8(IDENTITY, DHCP_IP_ADDRESSES_ENTRY);
        if (!StringUtils.isBlank(dhcpIp)) {
            mergeEntries(AutoregEntry.IP, dhcpIp);
        }
    }

    private void readEntry(AutoregEntry entry) {
        String value = decodeFromUtf8(entry.getSection(), entry.getKey());
        if (!StringUtils.isBlank(value)) {
            entries.put(entry, value);
        }
    }

    /**
     * Lowercases both the existing value and the appended value, splits each into a
     * space-separated ordered set, and joins the union with single spaces. For example, existing
     * "Host.A" plus DHCP "host.a host.b" becomes "host.a host.b", because duplicates are dropped
     * and first-seen order is kept.
     */
    private void mergeEntries(AutoregEntry entry, String appendedValue) {
        Set<String> values = new LinkedHashSet<>(); // ordered set of values
        if (entries.containsKey(entry)) {
            values.addAll(StringUtils.parseSeparatedValuesAsOrderedSet(StringUtils.toLowerCase(entries.get(entry)), StringUtils.SPACE_SEPARATED_VALUES_PATTERN));
        }
        values.addAll(StringUtils.parseSeparatedValuesAsOrderedSet(StringUtils.toLowerCase(appendedValue), StringUtils.SPACE_SEPARATED_VALUES_PATTERN));
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(value);
        }
        entries.put(entry, builder.toString());
    }

    /**
     * Each custom key and value becomes one two-column row of a fixed table. Nothing is added when
     * the section is absent or empty.
     */
    private void addCustomPropertiesIfAny(PolicyValuesCollector collector) {
        Map<IniFile.ByteString, String> customSection = autoregFile.getSection(CUSTOM);
        if ((customSection != null) && (customSection.size() > 0)) {
            collector.startTable("1.3.6.1.4.1.2213.11.2.90.80");
            for (Map.Entry<IniFile.ByteString, String> entry : customSection.entrySet()) {
                String key = decodeFromUtf8(entry.getKey());
                String value = decodeFromUtf8(entry.getValue());
                collector.addRow(new String[]{key, value});
            }
            collector.endTable();
        }
    }

    /**
     * Prefers UTF-8 decoding of the raw entry. If the bytes are not valid UTF-8, it logs a warning
     * and returns the plain string form instead, so a bad value never aborts parsing.
     */
    private String decodeFromUtf8(IniFile.ByteString sectionKey, IniFile.ByteString entryKey) {
        try {
            return autoregFile.getUtf8String(sectionKey, entryKey);
        } catch (UTFDataFormatException e) {
            String s = autoregFile.getString(sectionKey, entryKey);
            logger.warn("Incorrect UTF-8 string in autoreg file: {}", s);
            return s;
        }
    }

    /**
     * Same fallback as the lookup overload, but for a custom-section key already held as a
     * ByteString.
     */
    private String decodeFromUtf8(IniFile.ByteString byteString) {
        try {
            return byteString.decodeFromUtf8();
        } catch (UTFDataFormatException e) {
            logger.warn("Incorrect UTF-8 string in autoreg file: {}", byteString);
            return byteString.toString();
        }
    }

    /**
     * Same fallback for a custom-section value held as a String.
     */
    private String decodeFromUtf8(String bytesAsString) {
        try {
            return UnicodeUtils.decodeFromUtf8(bytesAsString);
        } catch (UTFDataFormatException e) {
            logger.warn("Incorrect UTF-8 string in autoreg file: {}", bytesAsString);
            return bytesAsString;
        }
    }
}
