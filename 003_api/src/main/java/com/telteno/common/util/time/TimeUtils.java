package com.telteno.common.util.time;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * HTTP dates.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds since the epoch of an HTTP date (RFC 1123, e.g. "Tue, 3 Jun 2008 11:05:30 GMT").
     *
     * @throws java.time.format.DateTimeParseException when the text is not such a date
     */
    public static long toUtcTimestamp(String httpDate) {
        return ZonedDateTime.parse(httpDate.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
}
