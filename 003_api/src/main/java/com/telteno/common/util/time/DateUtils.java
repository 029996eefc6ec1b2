package com.telteno.common.util.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * Time zones and formats of times shown by the server. The formatters are in the server time zone;
 * use withZone for another one.
 */
public final class DateUtils {

    /**
     * The time zone of the server.
     */
    public static final ZoneId systemTimeZone = ZoneId.systemDefault();

    /**
     * The server time zone in the form to show to users: a fixed offset such as "+02:00" when the
     * zone has no daylight saving, else the region id.
     */
    public static final ZoneId printableServerTimeZone = systemTimeZone.normalized();

    public static final DateTimeFormatter yearToMinutesFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(systemTimeZone);

    public static final DateTimeFormatter yearToSecondsFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(systemTimeZone);

    public static final DateTimeFormatter mediumDateTimeFormatter =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(systemTimeZone);

    private DateUtils() {
    }

    /**
     * The time in milliseconds since the epoch in the server time zone.
     */
    public static ZonedDateTime getZonedDateTime(long time) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), systemTimeZone);
    }
}
