/*
 * Reads an HTML scanning report into a ScanningReport. Metadata comes from HTML comments of the
 * form "<!-- name = value -->": the format version must be 2, and encoding, severity, time,
 * product, user and ack are read the same way. The description comes from the <title> element.
 * parse first loads the whole stream into the data field, and every getter then scans that array
 * from the start, so parse must run before any getter. The raw bytes are finally passed to
 * ScanningReportHtmlCleaner with the report's encoding to produce the stored HTML.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.lang.IntegerUtils.parseInt;
import static com.telteno.common.lang.LongUtils.parseLong;
import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static com.telteno.common.lang.StringUtils.getAsciiString;
import static com.telteno.common.lang.StringUtils.isBlank;
import static com.telteno.common.lang.StringUtils.normalizeEmptyToNull;
import static java.lang.Character.isSpaceChar;

public final class ScanningReportFileParser {
    /**
     * Only this value of the "version" parameter is accepted; any other number fails the parse.
     */
    private static final int REPORT_FORMAT_VERSION = 2;
    private static final byte[] VERSION_PARAM = getAsciiBytes("version");
    private static final byte[] ENCODING_PARAM = getAsciiBytes("encoding");
    private static final byte[] SEVERITY_PARAM = getAsciiBytes("severity");
    private static final byte[] PRODUCT_PARAM = getAsciiBytes("product");
    private static final byte[] TIME_PARAM = getAsciiBytes("time");
    private static final byte[] USER_PARAM = getAsciiBytes("user");
    private static final byte[] ACK_PARAM = getAsciiBytes("ack");
    private static final byte[] COMMENT_START = getAsciiBytes("<!--");
    private static final byte[] COMMENT_END = getAsciiBytes("-->");
    private static final byte[] EQUAL_SIGN = getAsciiBytes("=");
    private static final byte[] TITLE_TAG = getAsciiBytes("<title>");
    private static final byte[] TITLE_TAG_END = getAsciiBytes("</title>");
    private static final Logger logger = LoggerFactory.getLogger(thisClass());

    /**
     * The whole report, set by parse and read by every getter; each parse call replaces it.
     */
    private byte[] data;
    private final ScanningReportHtmlCleaner htmlCleaner;

    public ScanningReportFileParser(ScanningReportHtmlCleaner htmlCleaner) {
        this.htmlCleaner = htmlCleaner;
    }

    public ScanningReport parse(InputStream in) throws UncheckedIOException, FileFormatException {
        data = readReportData(in);
        // The version is checked first, so an unsupported format is rejected before any other
        // field is read.
        assertFormatVersion();
        // Called here so a missing encoding fails first. The constructor arguments below are
        // evaluated in order, starting with ack.
        getEncoding();
        return new ScanningReport(
                getAck(),
                getSeverity(),
                getTime(),
                getProductOid(),
                getUserName(),
                getDescription(),
                getCleanData(),
                getEncoding()
        );
    }

    private byte[] getCleanData() throws FileFormatException {
        return htmlCleaner.clean(data, getEncoding());
    }

    /**
     * Buffers the entire stream into a ByteArray with an initial 8 KiB capacity and returns a copy
     * of the collected bytes. An IOException is rethrown unchecked.
     */
    private byte[] readReportData(InputStream in) throws UncheckedIOException {
        try {
            ByteArray bytes = new ByteArray(8 * 1024);
            bytes.addAllStreamBytes(in);
            return bytes.getBytesCopy();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Example: "<!-- version=2 -->" passes, "3" fails as unsupported, and "two" fails as invalid.
     * A blank or missing value already fails in getMandatoryReportParameter.
     */
    private void assertFormatVersion() throws FileFormatException {
        String stringValue = getMandatoryReportParameter(VERSION_PARAM);
        try {
            int value = parseInt(stringValue);
            if (value != REPORT_FORMAT_VERSION) {
                throw new FileFormatException("Unsupported report format version: " + value);
            }
        } catch (FNumberFormatException ex) {
            throw new FileFormatException("Invalid report format version: '" + stringValue + "'", ex);
        }
    }

    private String getEncoding() throws FileFormatException {
        String encoding = getReportParameter(ENCODING_PARAM);
        // A missing comment is an error. A comment with an empty value, such as "<!-- encoding=
        // -->", falls back to US-ASCII instead.
        if (encoding == null) {
            throw new FileFormatException("'" + getAsciiString(ENCODING_PARAM) + "' parameter is missing");
        }
        if (isBlank(encoding)) {
            encoding = "US-ASCII";
        }
        return encoding;
    }

    private String getProductOid() throws FileFormatException {
        return getMandatoryReportParameter(PRODUCT_PARAM);
    }

    private Severity getSeverity() throws FileFormatException {
        String stringValue = getMandatoryReportParameter(SEVERITY_PARAM);
        try {
            int value = parseInt(stringValue);
            return Severity.getSeverityByLevel(value);
        } catch (FNumberFormatException ex) {
            throw new FileFormatException("Invalid 'severity' parameter: " + stringValue, ex);
        } catch (IllegalArgumentException e) {
            throw new FileFormatException(e.getMessage());
        }
    }

    private long getTime() throws FileFormatException {
        String stringValue = getMandatoryReportParameter(TIME_PARAM);
        try {
            // The report gives the time in seconds; multiplying by 1000 gives milliseconds, so
            // 1234 becomes 1234000.
            return parseLong(stringValue) * 1000L;
        } catch (FNumberFormatException ex) {
            throw new FileFormatException("Invalid 'time' parameter: " + stringValue, ex);
        }
    }

    private boolean getAck() throws FileFormatException {
        String stringValue = getMandatoryReportParameter(ACK_PARAM);
        // Only the exact strings "0" and "1" are accepted, and "1" means true.
        if (!(stringValue.equals("0") || stringValue.equals("1"))) {
            throw new FileFormatException("Invalid 'ack' parameter: " + stringValue);
        }
        return stringValue.equals("1");
    }

    /**
     * The text lies between the first <title> and the next </title>, with spaces trimmed from both
     * ends; for example, "<title>  Scan done </title>" yields "Scan done". A missing tag surfaces
     * as a FileFormatException and yields null, so the report still parses.
     */
    private String getDescription() {
        try {
            int titleTagOffset = findBytes(data, 0, TITLE_TAG);
            titleTagOffset += TITLE_TAG.length;
            titleTagOffset = skipSpaces(data, titleTagOffset);
            int endOfTitleTagOffset = findBytes(data, titleTagOffset, TITLE_TAG_END);
            endOfTitleTagOffset = skipSpacesBack(data, endOfTitleTagOffset - 1) + 1;
            int titleTagLength = endOfTitleTagOffset - titleTagOffset;
            // For an empty or all-space title, the backward skip stops at or before the start
            // offset, so the length is zero or negative.
            if (titleTagLength <= 0) {
                return null;
            }
            // Decodes as UTF-8 when the bytes allow it, and otherwise keeps the ASCII-read text
            // and logs a warning.
            return normalizeEmptyToNull(decodeFromUtf8IfPossible(data, titleTagOffset, titleTagLength));
        } catch (FileFormatException ignored) {
            return null;
        }
    }

    private String getUserName() throws FileFormatException {
        // The user parameter is optional: absent or empty gives null. Otherwise the value goes
        // through decodeFromUtf8.
        String userName = normalizeEmptyToNull(getReportParameter(USER_PARAM));
        if (userName != null) {
            return decodeFromUtf8(userName);
        }
        return null;
    }

    private String getMandatoryReportParameter(byte[] parameterName) throws FileFormatException {
        String value = getReportParameter(parameterName);
        if (isBlank(value)) {
            throw new FileFormatException("'" + getAsciiString(parameterName) + "' parameter is missing");
        }
        return value;
    }

    /**
     * Checks each "<!--" in turn. After the marker and any spaces, the bytes must start with the
     * parameter name, followed by optional spaces, "=" and optional spaces. The value is the text
     * up to the next "-->", trimmed; for example, "<!-- severity = 3 -->" gives "3". Returns null
     * when no comment matches, and throws FileFormatException when a comment has no closing "-->".
     */
    private String getReportParameter(byte[] paramBytes) throws FileFormatException {
        int docLen = data.length;
        for (int offset = 0; offset < docLen; offset++) {
            if (equals(data, offset, COMMENT_START)) {
                offset = skipSpaces(data, offset + COMMENT_START.length);
                if (equals(data, offset, paramBytes)) {
                    offset = skipSpaces(data, offset + paramBytes.length);
                    // The name is matched as a prefix, so "<!-- username=x -->" does not match
                    // "user". The byte after "user" is not "=", so that comment is skipped.
                    if (equals(data, offset, EQUAL_SIGN)) {
                        offset = skipSpaces(data, offset + EQUAL_SIGN.length);
                        return getAsciiString(data, offset, findBytes(data, offset, COMMENT_END) - offset).trim();
                    } else {
                        // Lands on the last byte of "-->" so the loop's increment resumes right
                        // after the comment.
                        offset = findBytes(data, offset, COMMENT_END) + COMMENT_END.length - 1;
                    }
                } else {
                    offset = findBytes(data, offset, COMMENT_END) + COMMENT_END.length - 1;
                }
            }
        }
        return null;
    }

    private boolean equals(byte[] bytes1, int offset, byte[] bytes2) {
        // Returns false when fewer than bytes2.length bytes remain at offset, so the loop below
        // never reads past the end.
        if (bytes1.length - offset < bytes2.length) {
            return false;
        }
        for (int i = 0; i < bytes2.length; i++) {
            if (bytes1[i + offset] != bytes2[i]) {
                return false;
            }
        }
        return true;
    }

    private int skipSpaces(byte[] bytes, int offset) {
        int len = bytes.length;
        while (offset < len &&
                isSpaceChar((char) bytes[offset])) {
            offset++;
        }
        return offset;
    }

    /**
     * Walks left over space characters and returns -1 if every byte down to index 0 is a space.
     */
    private int skipSpacesBack(byte[] bytes, int offset) {
        while (offset >= 0 &&
                isSpaceChar((char) bytes[offset])) {
            offset--;
        }
        return offset;
    }

    /**
     * Returns the first match at or after offset. A missing pattern is reported by throwing, which
     * getDescription and getReportParameter rely on.
     */
    private int findBytes(byte[] bytes1, int offset, byte[] bytes2) throws FileFormatException {
        int len1 = bytes1.length;
        int len2 = bytes2.length;
        while (len1 - offset >= len2) {
            if (equals(bytes1, offset, bytes2)) {
                return offset;
            }
            offset++;
        }
        throw new FileFormatException("Cannot find " + getAsciiString(bytes2));
    }

    /**
     * When UnicodeUtils rejects the value as UTF-8, the undecoded string is logged and kept, so a
     * bad user name does not fail the report.
     */
    private String decodeFromUtf8(String bytesAsString) {
        try {
            return UnicodeUtils.decodeFromUtf8(bytesAsString);
        } catch (UTFDataFormatException e) {
            logger.warn("Incorrect UTF-8 string in scanning report: {}", bytesAsString);
            return bytesAsString;
        }
    }

    private String decodeFromUtf8IfPossible(byte[] bytes, int offset, int length) {
        try {
            return UnicodeUtils.decodeFromUtf8(bytes, offset, length);
        } catch (UTFDataFormatException ex) {
            String string = getAsciiString(bytes, offset, length);
            logger.warn("Incorrect UTF-8 string in scanning report: {}", string);
            return string;
        }
    }
}
