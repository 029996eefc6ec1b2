/*
 * Parses an INI-style alert file into an Alert. The INI parser calls section() for each header and
 * entry() for each key/value pair. Only entries inside the [Properties0] section (matched
 * case-insensitively) fill this object's fields, and the fields are never reset, so an instance is
 * good for a single file. After loading, parse() checks that the section and the Encoding,
 * Severity, Time and TrapCount entries were present, and builds the trap OID from ProdOID and
 * TrapNumber. Validation failures thrown from the callbacks as IniFileParsingCanceledException
 * reach the caller as FileFormatException.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.IniFileBuilder;
import com.telteno.common.util.IniFileParser;
import com.telteno.common.util.IniFileParsingCanceledException;
import com.telteno.common.util.Oid;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspms.api.hostmessage.Alert;
import com.telteno.fspms.api.hostmessage.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telteno.common.lang.IntegerUtils.parseInt;
import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.lang.LongUtils.parseLong;
import static com.telteno.common.lang.StringUtils.asciiStringEndsWithIgnoreCase;
import static com.telteno.common.lang.StringUtils.asciiStringStartsWithIgnoreCase;
import static com.telteno.common.lang.StringUtils.asciiStringsEqualIgnoreCase;
import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static com.telteno.common.lang.StringUtils.getAsciiString;
import static com.telteno.common.lang.StringUtils.isNullOrEmpty;
import static com.telteno.common.lang.StringUtils.normalizeEmptyToNull;

/**
 * Reads an alert file and builds an {@link Alert} representing
 * the parsed file.
 *
 */
public final class AlertFileParser implements IniFileBuilder {

    /**
     * The ProdOID value is passed through Oid.atLevel with this level before the trap OID is
     * looked up.
     */
    private static final int PRODUCT_OID_LEVEL = 7;

    /**
     * The only encoding accepted; any other non-empty Encoding value cancels the parse.
     */
    enum Encoding { UTF8 }

    /**
     * Section and entry keys are compared as ASCII ignoring case, so "[Properties0]" and
     * "[PROPERTIES0]" both match.
     */
    private static final byte[] ALERT_SECTION_KEY = getAsciiBytes("properties0");

    private static final byte[] ENCODING_ENTRY = getAsciiBytes("encoding");
    private static final byte[] PRODUCT_OID_ENTRY = getAsciiBytes("prodoid");
    private static final byte[] TRAP_NUMBER_ENTRY = getAsciiBytes("trapnumber");
    private static final byte[] SEVERITY_ENTRY = getAsciiBytes("severity");
    private static final byte[] NOT_LOCALIZED_TEXT_ENTRY = getAsciiBytes("notlocalizedtext");
    private static final byte[] REPORT_FILE_ENTRY = getAsciiBytes("reportfile");
    private static final byte[] TRAP_COUNT_ENTRY = getAsciiBytes("trapcount");
    private static final byte[] TIME_ENTRY = getAsciiBytes("time");
    private static final byte[] USER_NAME_ENTRY = getAsciiBytes("username");
    /**
     * Keys that start with this prefix carry message parameters; the decimal digits after it give
     * the parameter's index, for example Param2 fills index 2.
     */
    private static final byte[] PARAM_ENTRY_PREFIX = getAsciiBytes("param");


    private static final byte[] UTF8_ENCODING_VALUE = getAsciiBytes("utf-8");
    /**
     * Suffix removed, ignoring case, from the ReportFile value before the rest is read as a report
     * id.
     */
    private static final byte[] AV_REPORT_FILE_EXTENSION_ARRAY = StringUtils.getAsciiBytes(".htm");
    private static final byte[] CHECKED_ENTRY = StringUtils.getAsciiBytes("checked");

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    /**
     * True only while the most recent section header was [Properties0]; entries in any other
     * section are skipped.
     */
    private boolean inAlertSection;
    /**
     * Once set by a [Properties0] header, this stays true for the rest of the file.
     */
    private boolean alertSectionFound;

    private Encoding encoding = null;
    private String subComponentOid;
    /**
     * -1 means the entry was not seen; parseTrapNumber rejects negative values, so -1 cannot come
     * from the file.
     */
    private long trapNumber = -1;
    private String nonLocalizedMessage;
    /**
     * Raw value bytes indexed by parameter number and decoded only in getParameters(); indexes
     * without a ParamN entry stay null.
     */
    private final List<byte[]> params = new ArrayList<byte[]>(5);
    private Severity severity;
    /**
     * -1 means Time was not seen; a parsed value is always a multiple of 1000, so it can never
     * equal -1.
     */
    private long time = -1;
    private String userName;
    /**
     * -1 means TrapCount was not seen; parseTrapCount rejects negative values.
     */
    private long trapCount = -1;
    private Long reportId;
    /**
     * Stays false unless a Checked entry with the value 1 is read.
     */
    private boolean ack = false;

    /**
     * Parses the data in a given input stream representing a single alert file.
     *
     * @param in the input stream to read the alert from.
     * @throws java.io.IOException if there is I/O failure while reading the alert file.
     * @throws  com.telteno.common.util.FileFormatException
     *   If the format of the contents of the input stream is invalid.
     */
    public Alert parse(InputStream in) throws IOException, FileFormatException {
        AssertUtils.checkParamIsNotNull(in);

        try {
            // Drives the section and entry callbacks below; each of them may abort the load by
            // throwing IniFileParsingCanceledException.
            new IniFileParser().load(in, this);

            if(!alertSectionFound) {
                throw new FileFormatException("Missing [Properties0] section");
            }

            // A present but empty Encoding value leaves encoding null, so it fails here like a
            // missing entry.
            if(encoding == null) {
                throw new FileFormatException("Missing Encoding entry in [Properties0] section");
            }
            assertEntryInitialized("Severity", severity != null);
            assertEntryInitialized("Time", time != -1);
            assertEntryInitialized("TrapCount", trapCount != -1);

            // getTrapOid() can still throw for a missing ProdOID or TrapNumber or an invalid OID;
            // the catch below converts that, as it does for the checks above.
            return new Alert(
                    ack, severity, time, userName, getTrapOid().getNumberedString(), getParameters(),
                    nonLocalizedMessage, trapCount, reportId);

        } catch (IniFileParsingCanceledException ex) {
            throw new FileFormatException(ex.getMessage(), ex);
        }
    }

    /** {@inheritDoc} */
    public void section(byte[] buffer, int offset, int length) {
        // Every section header resets the flag, so an entry is used only if the header directly
        // above it is [Properties0].
        inAlertSection = asciiStringsEqualIgnoreCase(buffer, offset, length,
                ALERT_SECTION_KEY);
        alertSectionFound |= inAlertSection;
    }

    /** {@inheritDoc} */
    public void entry(
            byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength)
            throws IniFileParsingCanceledException {
        // Keys are matched by their full name, except ParamN. A repeated key overwrites the
        // earlier value, so the last occurrence wins.
        if(this.inAlertSection) {
            if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    ENCODING_ENTRY)) {
                parseEncoding(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    PRODUCT_OID_ENTRY)) {
                parseProductOid(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    TRAP_NUMBER_ENTRY)) {
                parseTrapNumber(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    SEVERITY_ENTRY)) {
                parseSeverity(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    NOT_LOCALIZED_TEXT_ENTRY)) {
                parseNotLocalizedMessage(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    REPORT_FILE_ENTRY)) {
                reportId = parseReportFileName(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    TRAP_COUNT_ENTRY)) {
                parseTrapCount(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    TIME_ENTRY)) {
                parseTime(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    USER_NAME_ENTRY)) {
                parseUserName(buffer, valueOffset, valueLength);
            } else if(asciiStringsEqualIgnoreCase(buffer, keyOffset, keyLength,
                    CHECKED_ENTRY)) {
                parseChecked(buffer, valueOffset, valueLength);
            } else if(asciiStringStartsWithIgnoreCase(buffer, keyOffset, keyLength,
                    PARAM_ENTRY_PREFIX)) {
                // For Param3 the digits are read from just after the 5-byte prefix to the end of
                // the key, giving 3; a key such as ParamX throws FNumberFormatException and the
                // entry is dropped.
                int currentParamNumber;
                try {
                    int paramEntryPrefixLength = PARAM_ENTRY_PREFIX.length;
                    currentParamNumber = parseInt(
                            buffer, keyOffset + paramEntryPrefixLength, keyOffset + keyLength, 10);
                    // Only indexes below the buffer's length are kept, which bounds how many null
                    // slots parseMessageParam can add.
                    if (currentParamNumber >= 0 && currentParamNumber < buffer.length) {
                        parseMessageParam(buffer, valueOffset, valueLength, currentParamNumber);
                    }
                } catch (FNumberFormatException ignored) {
                    // not a valid param number, ignore this entry
                }
            }
        }
    }

    /**
     * Accepts only 0 or 1; 1 marks the alert as acknowledged and any other number cancels the
     * parse.
     */
    private void parseChecked(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        long value = parseMandatoryLongEntry(buffer, offset, length, "Checked");
        if (value != 0L && value != 1L) {
            throw new IniFileParsingCanceledException("Invalid Checked entry: " + value);
        }
        this.ack = value == 1L;
    }

    /**
     * Builds the trap OID from the ProdOID value cut to PRODUCT_OID_LEVEL plus the trap number; a
     * malformed OID string raises IllegalArgumentException, which is rethrown as a parse
     * cancellation.
     */
    private TrapOid getTrapOid() throws IniFileParsingCanceledException {
        assertEntryInitialized("ProdOID", !isNullOrEmpty(subComponentOid));
        assertEntryInitialized("TrapNumber", trapNumber != -1);
        try {
            Oid productOid = new Oid(subComponentOid).atLevel(PRODUCT_OID_LEVEL);
            return TrapOid.getTrapOidForAnyProduct(productOid.getNumberedString(), trapNumber);
        } catch (IllegalArgumentException e) {
            throw new IniFileParsingCanceledException(e.getMessage(), e);
        }
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the data to decode.
     * @throws IniFileParsingCanceledException if the encoding is not supported.
     */
    private void parseEncoding(byte[] buffer, int offset, int length)
            throws IniFileParsingCanceledException {
        // An empty value is ignored and leaves encoding null, so parse() reports the entry as
        // missing.
        if (length != 0) {
            if(asciiStringsEqualIgnoreCase(buffer, offset, length, UTF8_ENCODING_VALUE)) {
                this.encoding = Encoding.UTF8;
            } else {
                throw new IniFileParsingCanceledException("Unsupported encoding: " +
                        getAsciiString(buffer, offset, length));
            }
        }
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     */
    private void parseProductOid(final byte[] buffer, final int offset, final int length) {
        // Stored as given; it is checked only later, in getTrapOid().
        this.subComponentOid = getAsciiString(buffer, offset, length);
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     * @throws IniFileParsingCanceledException if the trap number cannot be parsed
     */
    private void parseTrapNumber(final byte[] buffer, final int offset, final int length) throws IniFileParsingCanceledException {
        // Negative numbers are rejected so that -1 keeps meaning the entry was not seen.
        this.trapNumber = parseMandatoryLongEntry(buffer, offset, length, "TrapNumber");
        if (this.trapNumber < 0) {
            throw new IniFileParsingCanceledException("Invalid TrapNumber entry: " +
                    getAsciiString(buffer, offset, length));
        }
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     * @throws IniFileParsingCanceledException if the severity cannot be parsed
     */
    private void parseSeverity(final byte[] buffer, final int offset, final int length) throws IniFileParsingCanceledException {
        // A level for which getSeverityByLevel returns null is reported as an invalid entry.
        this.severity = Severity.getSeverityByLevel(parseMandatoryLongEntry(buffer, offset, length, "Severity"));
        if(this.severity == null) {
            throw new IniFileParsingCanceledException("Invalid Severity entry: " +
                    getAsciiString(buffer, offset, length));
        }
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     */
    private void parseNotLocalizedMessage(final byte[] buffer, final int offset, final int length) {
        // An empty text becomes null; bytes that are not valid UTF-8 are read as ASCII instead.
        this.nonLocalizedMessage = normalizeEmptyToNull(
                decodeFromUtf8IfPossible(buffer, offset, length));
    }

    /**
     * Worked examples: "42.htm" loses the 4-byte suffix and gives 42; "42" gives 42; ".htm" or an
     * empty value gives null; "abc.htm" cancels the parse.
     */
    private Long parseReportFileName(final byte[] buffer, final int offset, final int length) throws IniFileParsingCanceledException {
        int filteredLength = length;
        if (asciiStringEndsWithIgnoreCase(buffer, offset, length,
                AV_REPORT_FILE_EXTENSION_ARRAY) ) {
            filteredLength -= AV_REPORT_FILE_EXTENSION_ARRAY.length;
        }
        if (filteredLength != 0) {
            String reportName = getAsciiString(buffer, offset, filteredLength);
            try {
                return asLong(parseLong(reportName));
            } catch (FNumberFormatException ex) {
                throw new IniFileParsingCanceledException(
                        "Invalid ReportFile entry: " + reportName, ex);
            }
        }
        return null;
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     */
    private void parseTrapCount(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        // Negative numbers are rejected so that -1 keeps meaning the entry was not seen.
        this.trapCount = parseMandatoryLongEntry(buffer, offset, length, "TrapCount");
        if (this.trapCount < 0) {
            throw new IniFileParsingCanceledException("Invalid TrapCount entry: " + this.trapCount);
        }
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     * @throws IniFileParsingCanceledException if the time cannot be parsed
     */
    private void parseTime(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        // The file gives seconds and Alert takes milliseconds, so for example 1500 becomes
        // 1500000.
        this.time = convertSecondsToMilliSeconds(
                parseMandatoryLongEntry(buffer, offset, length, "Time")
        );
    }

    /**
     * @param seconds seconds count to convert.
     * @return milliseconds count corresponding to the given number of seconds.
     */
    private long convertSecondsToMilliSeconds(final long seconds) {
        return seconds * 1000;
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     */
    private void parseUserName(byte[] buffer, int offset, int length) {
        // Decoded like the message text: an empty value becomes null and invalid UTF-8 falls back
        // to ASCII.
        this.userName = normalizeEmptyToNull(
                decodeFromUtf8IfPossible(buffer, offset, length));
    }

    /**
     * @param buffer buffer containing the input string.
     * @param offset start offset.
     * @param length length of the input string.
     * @param currentParamNumber current parameter number.
     */
    private void parseMessageParam(byte[] buffer, int offset, int length, int currentParamNumber) {
        // Pads the list with nulls until the index exists; for example Param3 on an empty list
        // adds four slots, 0 to 3.
        while (params.size() <= currentParamNumber) {
            params.add(null);
        }
        // Copies the value so the stored bytes do not depend on the buffer passed to the callback.
        byte[] param = new byte[length];
        System.arraycopy(buffer, offset, param, 0, length);
        params.set(currentParamNumber, param);
    }

    /**
     * Gaps left by missing ParamN entries become empty strings, so the array length is the highest
     * index seen plus one.
     */
    private String[] getParameters() {
        List<String> decodedParams = new ArrayList<String>(params.size());
        for(byte[] param : params) {
            decodedParams.add(
                    param != null ? decodeFromUtf8IfPossible(param, 0, param.length) : "");
        }
        return decodedParams.toArray(new String[decodedParams.size()]);
    }

    /**
     * A value that does not parse is reported as missing if it is empty and as invalid otherwise;
     * for example an empty Severity gives "Missing Severity entry".
     */
    private long parseMandatoryLongEntry(
            byte[] buffer, int offset, int length, String entryName)
            throws IniFileParsingCanceledException {
        try {
            return parseLong(buffer, offset, offset + length, 10);
        } catch (FNumberFormatException ex) {
            String value = getAsciiString(buffer, offset, length);
            assertEntryInitialized(entryName, !isNullOrEmpty(value));
            throw new IniFileParsingCanceledException("Invalid " + entryName + " entry: " + value, ex);
        }
    }

    private static void assertEntryInitialized(String entryName, boolean isInitialized)
            throws IniFileParsingCanceledException {
        if (!isInitialized) {
            throw new IniFileParsingCanceledException("Missing " + entryName + " entry");
        }
    }

    /**
     * Falls back to an ASCII reading of the bytes and logs a warning instead of failing the parse.
     */
    private String decodeFromUtf8IfPossible(byte[] bytes, int offset, int length) {
        try {
            return UnicodeUtils.decodeFromUtf8(bytes, offset, length);
        } catch(UTFDataFormatException ex) {
            String string = getAsciiString(bytes, offset, length);
            logger.warn("Incorrect UTF-8 string in alert file: {}", string);
            return string;
        }
    }
}
