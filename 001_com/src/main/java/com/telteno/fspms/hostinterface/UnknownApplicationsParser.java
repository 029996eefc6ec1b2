/*
 * Parses an application report in INI form into a list of Application objects, one per section,
 * with the section name as the digest. IniFileParser drives the instance through the section and
 * entry callbacks, and entries collect in currentSectionValues. Each new section header first
 * flushes the previous section through processSectionData, so parse must flush the last one after
 * loading. The header section supplies the format number, which is checked only after every
 * section has been read. An instance holds one file's state and returns its own list, so it serves
 * a single parse.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.ClassExtensionsKt;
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
import java.util.function.IntPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UnknownApplicationsParser implements IniFileBuilder {
    private Integer formatVersion = null;
    private String currentSectionName = null;
    private final Map<String, String> currentSectionValues = new HashMap<>();
    private final List<Application> applications = new ArrayList<>();
    /**
     * Digests already added; a later section with the same name is dropped, so the first one wins.
     */
    private final Set<String> digests = new HashSet<>();

    public List<Application> parse(final InputStream in) throws IOException, FileFormatException {
        try {
            final IniFileParser iniFileParser = new IniFileParser();
            iniFileParser.load(in, this);
            processSectionData();
            checkFormatVersion();
            return applications;
        } catch (final IniFileParsingCanceledException e) {
            // A FileFormatException carried as the cause is rethrown as itself; any other cause is
            // wrapped unchecked.
            if (e.getCause() instanceof FileFormatException)
                throw (FileFormatException) e.getCause();
            throw new RuntimeException(e);
        }
    }

    private void checkFormatVersion() throws FileFormatException {
        // Reached when there is no header section or format entry, or when the only header's
        // format value failed to parse.
        if (formatVersion == null)
            throw new FileFormatException("'format' field is missing");

        if (formatVersion != ARP_FILE_FORMAT_VERSION)
            throw new FileFormatException("Unsupported application report file format version: " + formatVersion);
    }

    @Override
    public void section(final byte[] buffer, final int offset, final int length)
            throws IniFileParsingCanceledException {
        processSectionData();
        currentSectionValues.clear();
        // Section names are lowercased, so digests are stored in lowercase: a section named AB12
        // yields the digest "ab12".
        currentSectionName = getAsciiStringInLowercase(buffer, offset, length);
    }

    @Override
    public void entry(final byte[] buffer, final int keyOffset, final int keyLength, final int valueOffset, final int valueLength) {
        // Entries that appear before the first section header are ignored.
        if (currentSectionName == null)
            return;

        final String key = getAsciiStringInLowercase(buffer, keyOffset, keyLength);
        final String value = StringUtils.getAsciiString(buffer, valueOffset, valueLength);
        currentSectionValues.put(key, value);
    }

    private String getAsciiStringInLowercase(final byte[] buffer, final int offset, final int length) {
        final byte[] bytes = new byte[length]; // must copy data intact
        System.arraycopy(buffer, offset, bytes, 0, length);
        // Only ASCII 'A' to 'Z' are shifted by 32, so 'D' (68) becomes 'd' (100); every other
        // byte, including non-ASCII ones, is left as it is.
        for (int i = bytes.length; --i >= 0; ) {
            final int b = bytes[i];
            if (b >= 'A' && b <= 'Z')
                bytes[i] = (byte)(b + ('a' - 'A'));
        }
        return StringUtils.getAsciiString(bytes);
    }

    private void processSectionData() {
        // Skips the state before any section and sections named only by '0' characters, such as
        // "000".
        if (StringUtils.isBlank(currentSectionName) || currentSectionName.chars().allMatch(IS_ZERO))
            return;

        if (currentSectionName.equals(HEADER_SECTION)) {
            initFormatVersion();
        } else {
            final String exeName = getEntryValue(APP_NAME);
            // A section without a non-blank name entry does not yield an application.
            if (!StringUtils.isBlank(exeName)) {
                final Application application = createApplication(exeName);
                if (!digests.contains(application.getDigest())) {
                    applications.add(application);
                    digests.add(application.getDigest());
                }
            }
        }
    }

    private Application createApplication(final String exeName) {
        return Application.Builder.application()
                .digest(currentSectionName)
                .exeName(exeName)
                .version(getEntryValue(APP_VERSION))
                .publisher(getEntryValue(APP_PUBLISHER))
                .description(getEntryValue(APP_DESCRIPTION))
                .build();
    }

    private void initFormatVersion() {
        try {
            // An unparsable format value is ignored and leaves any earlier value in place; a later
            // header section overrides an earlier one.
            formatVersion = IntegerUtils.parseInt(currentSectionValues.get(FILE_FORMAT));
        } catch (final FNumberFormatException ignored) { }
    }

    /**
     * A missing entry gives an empty string. Values are decoded as UTF-8; if decoding fails, a
     * warning is logged and the raw ASCII text is kept.
     */
    private String getEntryValue(final String entryName) {
        String value = currentSectionValues.get(entryName);
        if (value == null)
            value = "";
        try {
            return UnicodeUtils.decodeFromUtf8(value);
        } catch (final UTFDataFormatException ex) {
            logger.warn("Incorrect UTF-8 string in application report file: {}", value);
            return value;
        }
    }

    /**
     * The only format number that checkFormatVersion accepts.
     */
    private static final int ARP_FILE_FORMAT_VERSION = 1;

    private static final String HEADER_SECTION = "header";
    private static final String FILE_FORMAT = "format";
    private static final String APP_NAME = "name";
    private static final String APP_VERSION = "version";
    private static final String APP_PUBLISHER = "publisher";
    private static final String APP_DESCRIPTION = "description";
    private static final IntPredicate IS_ZERO = ch -> ch == '0';

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
}
