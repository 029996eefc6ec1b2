/*
 * Builds a list of Application records from an INI-style application report by acting as the
 * callback that IniFileParser drives. The parser calls section() and entry() with raw byte ranges
 * as the stream is read. Entries are buffered per section, and a section becomes an Application
 * only when the next section starts or after loading ends, which is why parse calls
 * processSectionData once more. The "header" section supplies the format number, which is checked
 * after the whole file is read; every other section name is used as a digest, and a repeated
 * digest is kept once. The list and digest set are never cleared, so each parse needs a new
 * instance.
 */
package com.telteno.fspms.app;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FileFormatException;
import com.telteno.common.util.IniFileBuilder;
import com.telteno.common.util.IniFileParser;
import com.telteno.common.util.IniFileParsingCanceledException;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.fspms.api.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationReportFileParser implements IniFileBuilder {
    /**
     * Only version 1 is accepted; any other "format" value in the header makes parse fail.
     */
    private static final int ARP_FILE_FORMAT_VERSION = 1;
    private static final String HEADER_SECTION = "header";
    private static final String FILE_FORMAT = "format";
    private static final String APP_NAME = "name";
    private static final String APP_VERSION = "version";
    private static final String APP_PUBLISHER = "publisher";
    private static final String APP_DESCRIPTION = "description";
    
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());
    /**
     * Null until a header section with a parseable format entry is processed; still null after
     * loading means the field was missing or not a number.
     */
    private Integer formatVersion = null;
    /**
     * Lowercased name of the section whose entries are being collected; it is null before the
     * first section header, so entries that come before any section are dropped.
     */
    private String currentSectionName = null;
    private final Map<String, String> currentSectionValues = new HashMap<String, String>();
    private final List<Application> applications = new ArrayList<Application>();
    /**
     * Digests already added, so the first section with a given name is kept and later ones with
     * the same name are skipped.
     */
    private final Set<String> digests = new HashSet<String>();
    
    public List<Application> parse(long domainId, InputStream in) throws IOException, FileFormatException {
        try {
            IniFileParser iniFileParser = new IniFileParser();
            // load calls section and entry on this object, and the last section is still pending
            // when it returns.
            iniFileParser.load(in, this);
            // Flushes the final section, which no later section() call would process.
            processSectionData();
            // Checked only after all sections are processed, so the header may appear anywhere in
            // the file.
            checkFormatVersion();
            return applications;
        } catch (IniFileParsingCanceledException e) {
            // A cancellation caused by a format error is rethrown as that error; any other cause
            // is wrapped in a RuntimeException.
            if (e.getCause() instanceof FileFormatException) {
                throw (FileFormatException)e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private void checkFormatVersion() throws FileFormatException {
        if (formatVersion == null) {
            throw new FileFormatException("'format' field is missing");
        }
        if (formatVersion != ARP_FILE_FORMAT_VERSION) {
            throw new FileFormatException("Unsupported application report file format version: " + formatVersion);
        }
    }

    public void section(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
        // The previous section's values are complete at this point, so they are processed before
        // the map is cleared for the new section.
        processSectionData();
        currentSectionValues.clear();
        // Lowercasing lets "[Header]" match HEADER_SECTION and makes digests compare without
        // regard to ASCII case.
        currentSectionName = getAsciiStringInLowercase(buffer, offset, length);
    }

    public void entry(byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength) {
        if (currentSectionName != null) {
            String key = getAsciiStringInLowercase(buffer, keyOffset, keyLength);
            // Keys are lowercased, but values keep their case.
            String value = StringUtils.getAsciiString(buffer, valueOffset, valueLength);
            currentSectionValues.put(key, value);
        }
    }
    
    private String getAsciiStringInLowercase(byte[] buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, offset, bytes, 0, length);
        // Only ASCII A to Z are shifted by 'a' - 'A' (32); e.g. 'H' (72) becomes 'h' (104), while
        // every other byte, including non-ASCII ones, is left as is.
        for (int i = bytes.length; --i >= 0; ) {
            int b = bytes[i];
            if (b >= 'A' && b <= 'Z') {
                bytes[i] = (byte)(b + ('a' - 'A'));
            }
        }
        return StringUtils.getAsciiString(bytes);
    }

    private void processSectionData() throws IniFileParsingCanceledException {
        // Skips the state before any section, and sections whose name is empty or made only of '0'
        // characters, e.g. "0" or "000".
        if (StringUtils.isNullOrEmpty(currentSectionName) || currentSectionName.matches("[0]*")) {
            return;
        }
        if (currentSectionName.equals(HEADER_SECTION)) {
            initFormatVersion();
        } else {
            String exeName = getEntryValue(APP_NAME);
            // A section with no name entry, or an empty one, yields no Application.
            if (!StringUtils.isNullOrEmpty(exeName)) {
                Application application = createApplication(exeName);
                // The first occurrence of a digest wins; later sections with the same name are
                // ignored.
                if (!digests.contains(application.getDigest())) {
                    applications.add(application);
                    digests.add(application.getDigest());
                }
            }
        }
    }

    private Application createApplication(String exeName) {
        // The section name becomes the digest; missing version, publisher or description entries
        // become "" through getEntryValue.
        return Application.Builder.application().digest(currentSectionName).exeName(exeName)
            .version(getEntryValue(APP_VERSION)).publisher(getEntryValue(APP_PUBLISHER))
            .description(getEntryValue(APP_DESCRIPTION)).build();
    }

    private void initFormatVersion() {
        try {
            formatVersion = IntegerUtils.asInteger(IntegerUtils.parseInt(currentSectionValues.get(FILE_FORMAT)));
        } catch (FNumberFormatException e) {
          // formatVersion stays null, so checkFormatVersion reports the file as invalid
        }
    }

    /**
     * Missing entries are returned as "" rather than null.
     */
    private String getEntryValue(String entryName) {
        String value = currentSectionValues.get(entryName);
        if (value == null) {
            value = "";
        }
        try {
            // Values were read byte by byte, so they are decoded here as UTF-8; if the bytes are
            // not valid UTF-8, the raw value is kept and a warning is logged.
            return UnicodeUtils.decodeFromUtf8(value);
        } catch (UTFDataFormatException e) {
            logger.warn("Incorrect UTF-8 string in application report file: {}", value);
            return value;
        }
    }
}
