/*
 * Immutable, serializable description of a database update and its installation progress. The
 * constructor stores the raw fields, maps the int status through
 * InstallationStatus.getByStatusCode and derives two values. When a config INI text is given, the
 * release timestamp and visible version are read from its Version section. Otherwise the timestamp
 * is 0 and the version is the first date-like token in the title. The shorter constructor passes
 * an empty config, so it always takes the title path.
 */
package com.telteno.fspms.api.aua;

import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.IniFile;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DbUpdate implements Serializable {

    private static final long serialVersionUID = -1948624598259919582L;

    private static final IniFile.ByteString VERSION_SECTION = new IniFile.ByteString("Version");
    private static final IniFile.ByteString VISIBLE_VERSION_ENTRY = new IniFile.ByteString(
            "File_set_visible_version");
    private static final IniFile.ByteString RELEASE_DATE_ENTRY = new IniFile.ByteString("File_set_release_date");
    private static final IniFile.ByteString RELEASE_TIME_ENTRY = new IniFile.ByteString("File_set_release_time");

    /**
     * Four digits, two digits and two digits joined by hyphens, then an underscore and two more
     * digits; the whole match is captured as group 1.
     */
    private static final Pattern DATE_IN_UPDATE_TITLE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}_\\d{2})");

    /**
     * Declaration order differs from code order (UNKNOWN is 99 and sits before 2), so ordinal() is
     * not the status code; use getStatusCode.
     */
    public static enum InstallationStatus {
        FSAUA_UIS_NOT_INSTALLED(0),
        FSAUA_UIS_INSTALLED(1),
        FSAUA_UIS_UNKNOWN(99),
        FSAUA_UIS_RETRY(2),
        FSAUA_UIS_FAILED(3),
		FSAUA_UIS_PROCESSING(4),
		FSAUA_UIS_CANCELLED_BY_USER(5),
		FSAUA_UIS_DELETED(6),
		FSAUA_UIS_RETRY_AT_RESTART(7);

        private int statusCode = 0;

        InstallationStatus(final int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        /**
         * An unmatched code throws IllegalArgumentException, which escapes the DbUpdate
         * constructor.
         */
        public static InstallationStatus getByStatusCode(final int statusCode) {
            for (final InstallationStatus code : values()) {
                if (code.getStatusCode() == statusCode) {
                    return code;
                }
            }
            throw new IllegalArgumentException("Unknown error code: " + statusCode);
        }
    }

    private final String identifier;
    private final String title;
    private final String requestedBy;
    private final String source;
    private final String dbUpdateVersion;
    private final int version;
    private final int received;
    private final int size;
    private final int installed;
    private final InstallationStatus status;
    private final long timestamp;

    public DbUpdate(final String identifier, final String title, final String requestedBy, final String source,
            final int version, final int received, final int size, final int installed, final int status) {
        this(identifier, title, requestedBy, source, "", version, received, size, installed, status);
    }

    public DbUpdate(final String identifier, final String title, final String requestedBy, final String source,
            final String config, final int version, final int received, final int size, final int installed, final int status) {
        this.identifier = identifier;
        this.title = title;
        this.requestedBy = requestedBy;
        this.source = source;
        this.version = version;
        this.received = received;
        this.size = size;
        this.installed = installed;
        this.status = InstallationStatus.getByStatusCode(status);


        // Both final fields are assigned exactly once on each branch. With a config present, the
        // title is never consulted, even if the version entry is absent.
        if (!StringUtils.isNullOrEmpty(config)) {
            try {
                // The config text is parsed as INI, and an IOException from reading it is rethrown
                // as a RuntimeException, which fails construction.
                final IniFile ini = new IniFile(new ByteArray(config).getInputStream());
                final String date = ini.getString(VERSION_SECTION, RELEASE_DATE_ENTRY);
                final String time = ini.getString(VERSION_SECTION, RELEASE_TIME_ENTRY);
                this.timestamp = getTimestamp(date, time);
                this.dbUpdateVersion = ini.getString(VERSION_SECTION, VISIBLE_VERSION_ENTRY);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            this.timestamp = 0l;
            // A null title throws NullPointerException from the matcher.
            this.dbUpdateVersion = getDbUpdateVersionFromTitle(title);
        }
    }

    /**
     * Parses "date time" as yyyy-MM-dd HH:mm:ss in the zone chosen by getTimeZone and returns
     * epoch milliseconds. A null part or a parse failure yields 0. For example, time "12:30:00Z"
     * is read in UTC as 12:30:00, while "12:30:00" is read as Europe/Helsinki local time.
     */
    private long getTimestamp(final String date, final String time) {
        long timestamp = 0l;
        if (date != null && time != null) {

            final TimeZone timeZone = getTimeZone(time);

            try {

                String modTime = time;
                // Strips a trailing z or Z, so only the clock digits reach the formatter.
                // getTimeZone applies the same test to pick UTC.
                if (StringUtils.toLowerCase(time).endsWith("z")) {
                    modTime = time.substring(0, time.length() - 1);
                }

                // Created per call, so no SimpleDateFormat, which is not thread-safe, is shared
                // between calls.
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(timeZone);
                timestamp = format.parse(date + ' ' + modTime).getTime();

            } catch (ParseException ex) {
                // an unparseable release date leaves the timestamp at 0
            }
        }

        return timestamp;
    }

    private TimeZone getTimeZone(final String time) {
        TimeZone timeZone;
        if (StringUtils.toLowerCase(time).endsWith("z")) {
            timeZone = TimeZone.getTimeZone("UTC");
        } else {
            timeZone = TimeZone.getTimeZone("Europe/Helsinki");
        }
        return timeZone;
    }

    /**
     * Uses find, so the token may sit anywhere in the title; returns the first match, or "" when
     * there is none.
     */
    private static String getDbUpdateVersionFromTitle(final String title) {
        final Matcher matcher = DATE_IN_UPDATE_TITLE_PATTERN.matcher(title);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public InstallationStatus getStatus() {
        return status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getDbUpdateVersion() {
        return dbUpdateVersion;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public String getSource() {
        return source;
    }

    public int getVersion() {
        return version;
    }

    public int getReceived() {
        return received;
    }

    public int getSize() {
        return size;
    }

    public int getInstalled() {
        return installed;
    }

    /**
     * Epoch milliseconds of the release, or 0 when there was no config, a date or time entry was
     * missing, or the value could not be parsed.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        return "DbUpdate [identifier='" + identifier + '\'' + ", title='" + title + '\'' + ", dbUpdateVersion='"
                + dbUpdateVersion + '\'' + ", timestamp='" + timestamp + '\'' + ", requestedBy='" + requestedBy + '\''
                + ", source='" + source + '\'' + ", version=" + version + ", received=" + received + ", size=" + size
                + ", installed=" + installed + ", status=" + status + ']';
    }

}
