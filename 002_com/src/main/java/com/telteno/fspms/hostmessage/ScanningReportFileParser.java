/*
 * Parses a scanning report into a ScanningReport by reading the whole stream into the data field
 * and scanning those bytes. Each header value comes from an HTML-style comment of the form "<!--
 * name = value -->", and the description comes from the first title element. parse must run first,
 * because every getter reads data. The version is checked first, then the encoding, and then the
 * remaining parameters. The instance keeps state in data, so one parser should handle only one
 * stream at a time.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanningReportFileParser {
   /**
    * Only this version is accepted; any other number makes assertFormatVersion fail.
    */
   static final int REPORT_FORMAT_VERSION = 2;

   /**
    * Names are matched byte for byte and are case-sensitive, directly after "<!--" and any spaces.
    */
   private static final byte[] VERSION_PARAM  = StringUtils.getAsciiBytes("version");
   private static final byte[] ENCODING_PARAM = StringUtils.getAsciiBytes("encoding");
   private static final byte[] SEVERITY_PARAM = StringUtils.getAsciiBytes("severity");
   private static final byte[] PRODUCT_PARAM  = StringUtils.getAsciiBytes("product");
   private static final byte[] TIME_PARAM     = StringUtils.getAsciiBytes("time");
   private static final byte[] USER_PARAM     = StringUtils.getAsciiBytes("user");
   private static final byte[] ACK_PARAM      = StringUtils.getAsciiBytes("ack");

   private static final byte[] COMMENT_START = StringUtils.getAsciiBytes("<!--");
   private static final byte[] COMMENT_END   = StringUtils.getAsciiBytes("-->");
   private static final byte[] EQUAL_SIGN    = StringUtils.getAsciiBytes("=");
   private static final byte[] TITLE_TAG     = StringUtils.getAsciiBytes("<title>");
   private static final byte[] TITLE_TAG_END = StringUtils.getAsciiBytes("</title>");

   /**
    * Set by parse and read by every getter, so it holds the whole report for the duration of a
    * parse.
    */
   private byte[] data;

   private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

   public ScanningReport parse(InputStream in) throws IOException, FileFormatException {
      // Must come before the getters, since they all search these bytes.
      data = readReportData(in);
      assertFormatVersion();
      // The value is discarded here; the call makes a missing encoding fail before the ack,
      // severity and other parameters are checked.
      getEncoding(); // Parse and validate encoding
      // Arguments are evaluated left to right, so with several bad parameters the ack error is
      // reported first, then severity, then time.
      return new ScanningReport(
         getAck(),
         getSeverity(),
         getTime(),
         getProductOid(),
         getUserName(),
         getDescription(),
         data,
         getEncoding()
      );
   }

   private byte[] readReportData(InputStream in) throws IOException {
      ByteArray bytes = new ByteArray(8192);
      bytes.addAllStreamBytes(in);
      return bytes.getBytesCopy();
   }

   private void assertFormatVersion() throws FileFormatException {
      // An absent or empty version gives "'version' parameter is missing" rather than an
      // invalid-number error.
      String stringValue = getMandatoryReportParameter(VERSION_PARAM);

      try {
         // For example, "2" passes, "3" is reported as unsupported, and "two" is reported as
         // invalid.
         int value = IntegerUtils.parseInt(stringValue);

         if (value != REPORT_FORMAT_VERSION) {
            throw new FileFormatException("Unsupported report format version: " + value);
         }
      } catch (FNumberFormatException ex) {
         throw new FileFormatException("Invalid report format version: '" + stringValue + "'", ex);
      }
   }

   private String getEncoding() throws FileFormatException {
      // A missing encoding comment is an error, but "<!-- encoding = -->" yields an empty value
      // and falls back to US-ASCII.
      String encoding = getReportParameter(ENCODING_PARAM);

      if (encoding == null) {
         throw new FileFormatException("'" + StringUtils.getAsciiString(ENCODING_PARAM) + "' parameter is missing");
      }
      if (StringUtils.isEmpty(encoding)) {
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
         int value = IntegerUtils.parseInt(stringValue);
         // A number with no matching level returns null here and is rejected below.
         Severity severity = Severity.getSeverityByLevel(value);

         if (severity == null) {
            throw new FileFormatException("Unknown report severity: " + value);
         }
         return severity;
      } catch (FNumberFormatException ex) {
         throw new FileFormatException("Invalid 'severity' parameter: " + stringValue, ex);
      }
   }

   private long getTime() throws FileFormatException {
      String stringValue = getMandatoryReportParameter(TIME_PARAM);

      try {
         // Converts seconds to milliseconds; for example, "1500" becomes 1500000.
         return LongUtils.parseLong(stringValue) * 1000;
      } catch (FNumberFormatException ex) {
         throw new FileFormatException("Invalid 'time' parameter: " + stringValue, ex);
      }
   }

   private boolean getAck() throws FileFormatException {
      String stringValue = getMandatoryReportParameter(ACK_PARAM);

      // Only the exact strings "0" and "1" are accepted; "true" or " 1x" are rejected.
      if (!(stringValue.equals("0") || stringValue.equals("1"))) {
         throw new FileFormatException("Invalid 'ack' parameter: " + stringValue);
      }
      return stringValue.equals("1");
   }

   /**
    * The description is optional, so a missing title tag, a missing closing tag or a blank title
    * all give null instead of an error.
    */
   private String getDescription() {
      try {
         int titleTagOffset = findBytes(data, 0, TITLE_TAG);
         titleTagOffset += TITLE_TAG.length;
         titleTagOffset = skipSpaces(data, titleTagOffset);

         int endOfTitleTagOffset = findBytes(data, titleTagOffset, TITLE_TAG_END);
         // Steps back from the byte before "</title>" over spaces, and +1 makes the end exclusive.
         // For "<title> Hi </title>", the start is 8 and the end tag is at 11; stepping back stops
         // at 9, so the end is 10 and the length is 2, giving "Hi".
         endOfTitleTagOffset = skipSpacesBack(data, endOfTitleTagOffset-1)+1;
         int titleTagLength = endOfTitleTagOffset - titleTagOffset;
         // This is negative when the title holds only spaces, because the forward skip passes the
         // backward stop.
         if (titleTagLength <= 0) {
            return null;
         }

         // Text that is not valid UTF-8 is read as ASCII instead of being rejected.
         return StringUtils.normalizeEmptyToNull(decodeFromUtf8IfPossible(data, titleTagOffset, titleTagLength));
      } catch (FileFormatException ex) {
         return null;
      }
   }

   private String getUserName() throws FileFormatException {
      // The user is optional; the ASCII-read value is then reinterpreted as UTF-8, keeping the raw
      // text if that fails.
      String userName = StringUtils.normalizeEmptyToNull(getReportParameter(USER_PARAM));
      if (userName != null) {
         return decodeFromUtf8(userName);
      } else {
         return null;
      }
   }

   private String getMandatoryReportParameter(byte[] parameterName) throws FileFormatException {
      String value = getReportParameter(parameterName);

      // Absent and empty values are treated the same.
      if (StringUtils.isNullOrEmpty(value)) {
         throw new FileFormatException("'" + StringUtils.getAsciiString(parameterName) + "' parameter is missing");
      }

      return value;
   }

   /**
    * Checks every byte position for "<!--" and returns the first comment whose name matches, or
    * null if none does. The name is matched as a prefix, so "versionX = 3" is skipped because "X"
    * is not '='. An unterminated comment throws from findBytes.
    */
   private String getReportParameter(byte[] paramBytes) throws FileFormatException {
      int docLen = data.length;

      for (int offset = 0; offset < docLen; offset++) {
         // Check is there a comment 
         if (equals(data, offset, COMMENT_START)) {
            offset = skipSpaces(data, offset+COMMENT_START.length);

            // Check for parameter name (ack, user, ...)
            if (equals(data, offset, paramBytes)) {
               offset = skipSpaces(data, offset+paramBytes.length);

               // Skip paramName and '=' sign
               if (equals(data, offset, EQUAL_SIGN)) {
                  offset = skipSpaces(data, offset+EQUAL_SIGN.length);

                  // The value runs up to the next "-->" and is trimmed; for example, "<!-- time =
                  // 1700 -->" gives "1700".
                  return StringUtils.getAsciiString(data, offset, findBytes(data, offset, COMMENT_END)-offset).trim();
               } else {
                  // The -1 offsets the loop's increment, so scanning resumes right after "-->".
                  offset = findBytes(data, offset, COMMENT_END)+COMMENT_END.length-1; // -1 to compensate (offset++)
               }
            } else {
               // Proceed to the end of the comment
               offset = findBytes(data, offset, COMMENT_END)+COMMENT_END.length-1; // -1 to compensate (offset++)
            }
         }
      }

      return null;
   }

   private boolean equals(byte[] bytes, int offset, byte[] pattern) {
      // Stops the comparison from reading past the end when the pattern would overrun the array.
      if (bytes.length-offset < pattern.length) {
         return false;
      }

      for (int i = 0; i < pattern.length; i++) {
         if (bytes[i+offset] != pattern[i]) {
            return false;
         }
      }

      return true;
   }

   private int skipSpaces(byte[] bytes, int offset) {
      int len = bytes.length;

      // Character.isSpaceChar does not match tab or line breaks, so only space-type characters are
      // skipped.
      while (offset < len && Character.isSpaceChar((char) bytes[offset])) {
         offset++;
      }

      return offset;
   }

   private int skipSpacesBack(byte[] bytes, int offset) {
      // Returns -1 if every byte from offset back to the start is a space.
      while (offset >= 0 && Character.isSpaceChar((char) bytes[offset])) {
         offset--;
      }

      return offset;
   }

   /**
    * A linear search that returns the start offset of the first match at or after offset, and
    * throws "Cannot find ..." if there is none.
    */
   private int findBytes(byte[] bytes, int offset, byte[] pattern) throws FileFormatException {
      int len = bytes.length;
      int patternLength = pattern.length;

      while (len-offset >= patternLength) {
         if (equals(bytes, offset, pattern)) {
            return offset;
         }
         offset++;
      }

      throw new FileFormatException("Cannot find " + StringUtils.getAsciiString(pattern));
   }

   private String decodeFromUtf8(String bytesAsString) {
      try {
         return UnicodeUtils.decodeFromUtf8(bytesAsString);
      } catch (UTFDataFormatException e) {
         // Malformed UTF-8 is logged and the input is returned unchanged.
         logger.warn("Incorrect UTF-8 string in scanning report file: {}", bytesAsString);
         return bytesAsString;
      }
   }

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
