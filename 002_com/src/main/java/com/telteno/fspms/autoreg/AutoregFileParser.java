/*
 * Turns an autoreg ini stream into a map of host status info keyed by OID. parse loads the file
 * into the autoregFile field, rejects it unless the header gives format version 1 and UTF-8
 * encoding, then reads every AutoregEntry into the entries field. DHCP-provided DNS names and IP
 * addresses are merged into the DNS and IP entries. The values are copied onto a fresh Host, a
 * host identity is chosen, and any custom section is attached before the status info copy is
 * returned. The private steps share the two fields, so they must run in the order parse calls
 * them.
 */
package com.telteno.fspms.autoreg;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspms.api.domain.Host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AutoregFileParser {
    /**
     * The only message_version accepted by checkFormatVersion.
     */
    private static final int AUTOREG_FILE_FORMAT_VERSION = 1;

    /*
     * WARNING: all IniFile.ByteString objects in this class must contain values that are encoded to UTF-8
     */
    private static final IniFile.ByteString HEADER = new IniFile.ByteString("header");
    /**
     * Package-visible because AutoregEntry constants use these two as their sections.
     */
    static final IniFile.ByteString IDENTITY = new IniFile.ByteString("identity");
    static final IniFile.ByteString PLATFORM = new IniFile.ByteString("platform");
    private static final IniFile.ByteString CUSTOM = new IniFile.ByteString("custom");

    /* Section header */
    private static final IniFile.ByteString ENCODING_ENTRY = new IniFile.ByteString("message_encoding");
    private static final IniFile.ByteString FORMAT_VERSION_ENTRY = new IniFile.ByteString("message_version");

    /* Section identity, DHCP-provided values */
    private static final IniFile.ByteString DHCP_IP_ADDRESSES_ENTRY = new IniFile.ByteString("dhcp_ip_addresses");
    private static final IniFile.ByteString DHCP_DNS_NAMES_ENTRY = new IniFile.ByteString("dhcp_dns_names");

    /**
     * Receives the warnings for values that fail UTF-8 decoding.
     */
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());
    /**
     * Holds the loaded file for the private steps that run after load.
     */
    private final IniFile autoregFile = new IniFile();
    /**
     * Holds only non-empty values, keyed by entry; mergeEntries rewrites the DNS and IP values
     * here.
     */
    private final Map<AutoregEntry, String> entries = new HashMap<AutoregEntry, String>();

    /**
     * Parses the specified autoreg IniFile.
     *
     * @param in
     *            the input stream with autoreg IniFile content, not {@code null}.
     * @throws IOException
     *             if I/O error occurs.
     * @throws FileFormatException
     *             if error in file format occurs.
     */
    Map<String, String> parse(InputStream in) throws IOException, FileFormatException {
        AssertUtils.checkParamIsNotNull(in);

        /* Host object will hold host status info values for autoreg entries */
        Host host = Host.host().build();

        // CUSTOM is passed to load as the only member of the set; the custom section's contents
        // are later read back whole by addCustomPropertiesIfAny.
        autoregFile.load(in, Collections.singleton(CUSTOM));

        checkFormatVersion();
        checkEncoding();
        readAutoregEntries();

        /*
         * Initialize properties of host object from the read autoreg entries
         */
        for (AutoregEntry entry : entries.keySet()) {
            host.setStatusInfo(entry.getOid(), entries.get(entry));
        }

        initHostIdentity(host);
        addCustomPropertiesIfAny(host);

        // The map returned is the status info copy, keyed by OID, taken after identity and custom
        // properties are set.
        return host.getStatusInfoCopy();
    }

    /**
     * A non-numeric version gives "Invalid", while a numeric one other than 1 gives "Unsupported".
     * The "Unsupported" exception is not caught by the catch below, because it is a different
     * type.
     */
    private void checkFormatVersion() throws FileFormatException {
        String stringValue = getMandatoryEntry(HEADER, FORMAT_VERSION_ENTRY);
        try {
            int version = IntegerUtils.parseInt(stringValue);
            if (version !=  AUTOREG_FILE_FORMAT_VERSION) {
                throw new FileFormatException("Unsupported file format version: " + stringValue);
            }
        } catch (FNumberFormatException e) {
            throw new FileFormatException("Invalid file format version: " + stringValue, e);
        }
    }

    /**
     * The comparison ignores case, so "utf-8" passes.
     */
    private void checkEncoding() throws FileFormatException {
        String value = getMandatoryEntry(HEADER, ENCODING_ENTRY);
        if (!StringUtils.equalIgnoreCase(value, "UTF-8")) {
            throw new FileFormatException("Unsupported file encoding: " + value);
        }
    }

    /**
     * Reads the raw string without UTF-8 decoding. A missing or empty value is treated as absent
     * and throws, naming the entry and section.
     */
    private String getMandatoryEntry(IniFile.ByteString section,
                                     IniFile.ByteString entry)
            throws FileFormatException {
        String value = autoregFile.getString(section, entry);
        if (StringUtils.isNullOrEmpty(value)) {
            throw new FileFormatException(entry + " entry in section [" + section + "] is missing");
        }
        return value;
    }

    /**
     * Tries UID, WINS, DNS and IP in that order and takes the first non-empty one. With no UID and
     * a WINS value, WINS wins even if DNS is set.
     */
    private void initHostIdentity(Host host) throws FileFormatException {
        for (AutoregEntry entry : Arrays.asList(AutoregEntry.UID, AutoregEntry.WINS, AutoregEntry.DNS,
                AutoregEntry.IP)) {
            String value = entries.get(entry);
            if (!StringUtils.isNullOrEmpty(value)) {
                host.setHostIdentity(entry.getIdentity(value));
                return;
            }
        }
        // no identity for host can be found
        throw new FileFormatException("Host identity is missing");
    }

    /**
     * DHCP values are merged after the standard read, so an existing DNS or IP entry is combined
     * with them instead of overwritten.
     */
    private void readAutoregEntries() {
        // parse standard sections
        for (AutoregEntry entry : AutoregEntry.values()) {
            readEntry(entry);
        }

        String dhcpDns = decodeFromUtf8(IDENTITY, DHCP_DNS_NAMES_ENTRY);
        if (!StringUtils.isNullOrEmpty(dhcpDns)) {
            mergeEntries(AutoregEntry.DNS, dhcpDns);
        }

        String dhcpIp = decodeFromUtf8(IDENTITY, DHCP_IP_ADDRESSES_ENTRY);
        if (!StringUtils.isNullOrEmpty(dhcpIp)) {
            mergeEntries(AutoregEntry.IP, dhcpIp);
        }
    }

    private void readEntry(AutoregEntry entry) {
        String value = decodeFromUtf8(entry.getSection(), entry.getKey());
        if (!StringUtils.isNullOrEmpty(value)) {
            entries.put(entry, value);
        }
    }

    /**
     * Lowercases both lists, splits them, drops duplicates while keeping first-seen order, and
     * joins them with single spaces. For example, existing "HostA hostB" plus DHCP "hosta hostC"
     * gives "hosta hostb hostc". A DHCP-only value is lowercased as well.
     */
    private void mergeEntries(AutoregEntry entry,
                              String appendedValue) {
        Set<String> values = new LinkedHashSet<String>();
        if (entries.containsKey(entry)) {
            values.addAll(StringUtils.parseSeparatedValuesAsOrderedSet(StringUtils.toLowerCase(entries.get(entry)),
                    StringUtils.SPACE_SEPARATED_VALUES_PATTERN));
        }
        values.addAll(StringUtils.parseSeparatedValuesAsOrderedSet(StringUtils.toLowerCase(appendedValue),
                StringUtils.SPACE_SEPARATED_VALUES_PATTERN));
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
     * Leaves custom properties unset when the section is absent or empty. Each key and value is
     * decoded, and the pairs are listed in the section map's iteration order.
     */
    private void addCustomPropertiesIfAny(Host host) {
        Map<IniFile.ByteString, String> customSection = autoregFile.getSection(CUSTOM);
        if ((customSection != null) && (customSection.size() > 0)) {
            String[][] customProperties = new String[customSection.size()][2];
            int i = 0;
            for (Map.Entry<IniFile.ByteString, String> entry : customSection.entrySet()) {
                String key = decodeFromUtf8(entry.getKey());
                String value = decodeFromUtf8(entry.getValue());
                customProperties[i][0] = key;
                customProperties[i][1] = value;
                i++;
            }
            host.setCustomProperties(Arrays.asList(customProperties));
        }
    }

    /**
     * On invalid UTF-8, logs a warning and falls back to the undecoded string instead of failing
     * the parse.
     */
    private String decodeFromUtf8(IniFile.ByteString sectionKey,
                                  IniFile.ByteString entryKey) {
        try {
            return autoregFile.getUtf8String(sectionKey, entryKey);
        } catch (UTFDataFormatException e) {
            /*
             * It seems that incorrect UTF-8 encoding is used in IniFile. Let's try to get string as is.
             */
            String s = autoregFile.getString(sectionKey, entryKey);
            logger.warn("Incorrect UTF-8 string in autoreg file: {}", s);
            return s;
        }
    }

    /**
     * The same fallback for a lone ByteString: its toString() value is returned.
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
     * The same fallback for a String that carries raw bytes, which is returned unchanged.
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
