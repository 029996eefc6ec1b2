/*
 * Reads an alert file in INI form and builds an Alert from it. The class is the callback for
 * IniFileParser: section() records whether the current section is [Properties0], compared without
 * case, and entry() sends each key of that section to a parse method that checks the value and
 * stores it in a field. Keys in other sections, and keys it does not know, are ignored. Once
 * loading ends, parse() checks the mandatory entries and assembles the Alert; every failure is
 * raised as IniFileParsingCanceledException and turned into FileFormatException. The fields build
 * up across callbacks, so one instance should read only one file.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.IniFileBuilder;
import com.telteno.common.util.IniFileParser;
import com.telteno.common.util.IniFileParsingCanceledException;
import com.telteno.common.util.Oid;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.service.hostmessage.TrapOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AlertFileParser implements IniFileBuilder {

    /**
     * Only UTF-8 is accepted; the field stays null until an Encoding entry with a non-empty value
     * is seen.
     */
    enum Encoding {
        UTF8
    }

    /**
     * Keys are kept as ASCII byte arrays and compared without case directly against slices of the
     * parser's buffer, so no String is built per key.
     */
    private static final byte[] ALERT_SECTION_KEY = StringUtils.getAsciiBytes("properties0");

    private static final byte[] ENCODING_ENTRY = StringUtils.getAsciiBytes("encoding");
    private static final byte[] PRODUCT_OID_ENTRY = StringUtils.getAsciiBytes("prodoid");
    private static final byte[] TRAP_NUMBER_ENTRY = StringUtils.getAsciiBytes("trapnumber");
    private static final byte[] SEVERITY_ENTRY = StringUtils.getAsciiBytes("severity");
    private static final byte[] NOT_LOCALIZED_TEXT_ENTRY = StringUtils.getAsciiBytes("notlocalizedtext");
    private static final byte[] REPORT_FILE_ENTRY = StringUtils.getAsciiBytes("reportfile");
    private static final byte[] TRAP_COUNT_ENTRY = StringUtils.getAsciiBytes("trapcount");
    private static final byte[] TIME_ENTRY = StringUtils.getAsciiBytes("time");
    private static final byte[] USER_NAME_ENTRY = StringUtils.getAsciiBytes("username");

    /**
     * Matched as a prefix; the rest of the key is read as a decimal index, so "Param3" gives index
     * 3.
     */
    private static final byte[] PARAM_ENTRY_PREFIX = StringUtils.getAsciiBytes("param");

    private static final byte[] UTF8_ENCODING_VALUE = StringUtils.getAsciiBytes("utf-8");

    /**
     * Stripped from the end of a ReportFile value before the remaining text is read as the report
     * id.
     */
    private static final byte[] AV_REPORT_FILE_EXTENSION_ARRAY = StringUtils.getAsciiBytes(".htm");
    private static final byte[] CHECKED_ENTRY = StringUtils.getAsciiBytes("checked");

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Position in the list is the parameter number; gaps left by missing numbers hold null and
     * become empty strings in getParameters.
     */
    private final List<byte[]> params = new ArrayList<>(5);

    private boolean inAlertSection;
    private boolean alertSectionFound;
    private Encoding encoding = null;
    private String subComponentOid;
    /**
     * -1 marks "not seen"; a TrapNumber or TrapCount entry is rejected when negative, so a valid
     * entry never sets -1.
     */
    private long trapNumber = -1;
    private String nonLocalizedMessage;
    private Severity severity;
    /**
     * Stored in milliseconds as seconds * 1000, which is always even, so a parsed value can never
     * collide with the -1 sentinel.
     */
    private long time = -1;
    private String userName;
    private long trapCount = -1;

    /**
     * Stays null when ReportFile is absent or empty.
     */
    private Long reportId;

    /**
     * False unless a Checked entry with value 1 is seen.
     */
    private boolean ack = false;

    public Alert parse(InputStream in) throws UncheckedIOException, FileFormatException {
        Objects.requireNonNull(in);

        try {
            // load calls section and entry back on this instance as it reads; the checks below
            // depend on the fields those calls filled.
            new IniFileParser().load(in, this);

            if (!alertSectionFound) {
                throw new FileFormatException("Missing [Properties0] section");
            }
            if (encoding == null) {
                throw new FileFormatException("Missing Encoding entry in [Properties0] section");
            }
            // Severity, Time and TrapCount are mandatory here; ProdOID and TrapNumber are checked
            // inside getTrapOid, while UserName, NotLocalizedText, ReportFile and the parameters
            // are optional.
            assertEntryInitialized("Severity", severity != null);
            assertEntryInitialized("Time", time != -1);
            assertEntryInitialized("TrapCount", trapCount != -1);
            return new Alert(ack, severity, time, userName, getTrapOid().getNumberedString(),
                    getParameters(), nonLocalizedMessage, trapCount, reportId);
        } catch(IniFileParsingCanceledException ex) {
            // Both callback errors and the final checks arrive here, so callers see one checked
            // exception type for any bad content.
            throw new FileFormatException(ex.getMessage(), ex);
        } catch(IOException e) {
            // Read failures are wrapped unchecked, so the reactive map in the controller can throw
            // them without declaring them.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void section(byte[] buffer, int offset, int length) {
        // Every section header resets the flag, so entries after a later, different section are
        // ignored again.
        inAlertSection = StringUtils.asciiStringsEqualIgnoreCase(buffer, offset, length, ALERT_SECTION_KEY);

        // Once set it stays true; if [Properties0] appears twice, entries from both copies are
        // applied and later values overwrite earlier ones.
        alertSectionFound |= inAlertSection;
    }

    @Override
    public void entry(byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength)
            throws IniFileParsingCanceledException {
        // Entries before any section header are dropped, because the flag starts false.
        if (inAlertSection) {
            if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, ENCODING_ENTRY)) {
                parseEncoding(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, PRODUCT_OID_ENTRY)) {
                parseProductOid(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, TRAP_NUMBER_ENTRY)) {
                parseTrapNumber(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, SEVERITY_ENTRY)) {
                parseSeverity(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, NOT_LOCALIZED_TEXT_ENTRY)) {
                parseNotLocalizedMessage(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, REPORT_FILE_ENTRY)) {
                reportId = parseReportFileName(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, TRAP_COUNT_ENTRY)) {
                parseTrapCount(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, TIME_ENTRY)) {
                parseTime(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, USER_NAME_ENTRY)) {
                parseUserName(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength, CHECKED_ENTRY)) {
                parseChecked(buffer, valueOffset, valueLength);
            } else if (StringUtils.asciiStringStartsWithIgnoreCase(buffer, keyOffset, keyLength, PARAM_ENTRY_PREFIX)) {
                try {
                    int paramEntryPrefixLength = PARAM_ENTRY_PREFIX.length;
                    // The digits after the prefix are parsed in base 10, so "Param12" gives 12; a
                    // suffix that is not a number throws and is caught below.
                    int currentParamNumber = IntegerUtils.parseInt(
                            buffer, keyOffset + paramEntryPrefixLength, keyOffset + keyLength, 10);
                    // Parameter numbers outside what the file content can hold are ignored.
                    if (currentParamNumber < 0 || currentParamNumber > buffer.length) {
                        return;
                    }
                    parseMessageParam(buffer, valueOffset, valueLength, currentParamNumber);
                } catch(FNumberFormatException e) {
                    // Parameters with non-numeric suffixes are not passed into alert message, ignore.
                }
            }
        }
    }

    /**
     * Only 0 and 1 are valid; a blank value that fails to parse is reported as a missing Checked
     * entry instead of an invalid one.
     */
    private void parseChecked(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        long value = parseMandatoryLongEntry(buffer, offset, length, "Checked");
        if (value != 0 && value != 1) {
            throw new IniFileParsingCanceledException("Invalid Checked entry: " + value);
        }
        ack = (value == 1);
    }

    /**
     * Needs both ProdOID and TrapNumber; a product OID that Oid.getProductOid cannot derive (null)
     * or any IllegalArgumentException from the helpers cancels the parse with the OID text.
     */
    private TrapOid getTrapOid() throws IniFileParsingCanceledException {
        assertEntryInitialized("ProdOID", !StringUtils.isBlank(subComponentOid));
        assertEntryInitialized("TrapNumber", trapNumber != -1);

        try {
            String productOid = Oid.getProductOid(subComponentOid);
            if (productOid == null) {
                throw new IniFileParsingCanceledException("Invalid product OID=\"" + subComponentOid + "\"");
            }
            return TrapOid.getTrapOidForAnyProduct(productOid, trapNumber);
        } catch (IllegalArgumentException e) {
            throw new IniFileParsingCanceledException(e.getMessage(), e);
        }
    }

    /**
     * An empty value leaves encoding null, so parse() later reports the Encoding entry as missing;
     * any other value than "utf-8", in any case, cancels the parse.
     */
    private void parseEncoding(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        if (length != 0) {
            if (!StringUtils.asciiStringsEqualIgnoreCase(buffer, offset, length, UTF8_ENCODING_VALUE)) {
                throw new IniFileParsingCanceledException("Unsupported encoding: "
                        + StringUtils.getAsciiString(buffer, offset, length));
            }

            encoding = Encoding.UTF8;
        }
    }

    /**
     * Kept as raw text; it is checked only later, in getTrapOid.
     */
    private void parseProductOid(byte[] buffer, int offset, int length) {
        subComponentOid = StringUtils.getAsciiString(buffer, offset, length);
    }

    /**
     * Rejecting negatives also keeps the -1 "not seen" marker out of reach of real input.
     */
    private void parseTrapNumber(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        trapNumber = parseMandatoryLongEntry(buffer, offset, length, "TrapNumber");
        if (trapNumber < 0) {
            throw new IniFileParsingCanceledException("Invalid TrapNumber entry: "
                    + StringUtils.getAsciiString(buffer, offset, length));
        }
    }

    /**
     * An IllegalArgumentException from the level lookup is reported with the raw entry text rather
     * than the parsed number.
     */
    private void parseSeverity(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        try {
            severity = Severity.getSeverityByLevel(parseMandatoryLongEntry(buffer, offset, length, "Severity"));
        } catch (IllegalArgumentException e) {
            throw new IniFileParsingCanceledException("Invalid Severity entry: "
                    + StringUtils.getAsciiString(buffer, offset, length));
        }
    }

    private void parseNotLocalizedMessage(byte[] buffer, int offset, int length) {
        // Decoded as UTF-8 with an ASCII fallback; an empty result is stored as null.
        nonLocalizedMessage = StringUtils.normalizeEmptyToNull(decodeFromUtf8IfPossible(buffer, offset, length));
    }

    /**
     * For example, "123.htm" loses its last four bytes and gives 123, "123" without the suffix
     * also gives 123, ".htm" alone leaves length 0 and gives null, and "abc.htm" cancels the
     * parse.
     */
    private Long parseReportFileName(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        if (StringUtils.asciiStringEndsWithIgnoreCase(buffer, offset, length, AV_REPORT_FILE_EXTENSION_ARRAY)) {
            length -= AV_REPORT_FILE_EXTENSION_ARRAY.length;
        }

        if (length != 0) {
            String reportName = StringUtils.getAsciiString(buffer, offset, length);
            try {
                return LongUtils.parseLong(reportName);
            } catch (FNumberFormatException ex) {
                throw new IniFileParsingCanceledException("Invalid ReportFile entry: " + reportName, ex);
            }
        } else {
            return null;
        }
    }

    private void parseTrapCount(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        trapCount = parseMandatoryLongEntry(buffer, offset, length, "TrapCount");
        if (trapCount < 0) {
            throw new IniFileParsingCanceledException("Invalid TrapCount entry: " + trapCount);
        }
    }

    private void parseTime(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        // The file gives seconds; for example, Time=5 is stored as 5000.
        time = convertSecondsToMilliSeconds(parseMandatoryLongEntry(buffer, offset, length, "Time"));
    }

    private long convertSecondsToMilliSeconds(long seconds) {
        return seconds * 1000;
    }

    private void parseUserName(byte[] buffer, int offset, int length) {
        userName = StringUtils.normalizeEmptyToNull(decodeFromUtf8IfPossible(buffer, offset, length));
    }

    /**
     * Pads the list with nulls up to the index first; for example, a first entry Param3 on an
     * empty list adds four nulls for indices 0 to 3 and then sets index 3. A repeated number
     * overwrites the earlier value. The bytes are copied out of the shared buffer rather than kept
     * as an offset into it.
     */
    private void parseMessageParam(byte[] buffer, int offset, int length, int currentParamNumber) {
        while(params.size() <= currentParamNumber) {
            params.add(null);
        }
        byte[] param = new byte[length];
        System.arraycopy(buffer, offset, param, 0, length);
        params.set(currentParamNumber, param);
    }

    /**
     * Missing numbers become empty strings; for example, only Param1=x gives ["", "x"].
     */
    private String[] getParameters() {
        List<String> decodedParams = new ArrayList<>(params.size());

        for (byte[] param : params) {
            decodedParams.add(param != null ? decodeFromUtf8IfPossible(param, 0, param.length) : "");
        }

        return decodedParams.toArray(new String[0]);
    }

    /**
     * Parses the slice from offset to offset + length as a base 10 long. On failure, a blank value
     * is reported as "Missing X entry" and any other text as "Invalid X entry: text", so "Time="
     * counts as missing.
     */
    private long parseMandatoryLongEntry(byte[] buffer, int offset, int length, String entryName)
            throws IniFileParsingCanceledException {
        try {
            return LongUtils.parseLong(buffer, offset,  offset + length, 10);
        } catch (FNumberFormatException ex) {
            String value = StringUtils.getAsciiString(buffer, offset, length);
            assertEntryInitialized(entryName, !StringUtils.isBlank(value));
            throw new IniFileParsingCanceledException("Invalid " + entryName + " entry: " + value, ex);
        }
    }

    private void assertEntryInitialized(String entryName, boolean isInitialized) throws IniFileParsingCanceledException {
        if (!isInitialized) {
            throw new IniFileParsingCanceledException("Missing " + entryName + " entry");
        }
    }

    /**
     * Malformed UTF-8 does not reject the alert: the bytes are read as ASCII instead and a warning
     * is logged.
     */
    private String decodeFromUtf8IfPossible(byte[] bytes, int offset, int length) {
        try {
            return UnicodeUtils.decodeFromUtf8(bytes, offset, length);
        } catch (UTFDataFormatException ex) {
            String string = StringUtils.getAsciiString(bytes, offset, length);
            logger.warn("Incorrect UTF-8 string in alert file: {}", string);
            return string;
        }
    }
}
