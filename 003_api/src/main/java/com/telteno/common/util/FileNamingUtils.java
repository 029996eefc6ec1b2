package com.telteno.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Names of files that start with a time stamp, e.g. "2021-03-04_05-06-07.backup.zip", so that
 * they sort by time.
 */
public final class FileNamingUtils {

    private static final String TIME_PATTERN = "yyyy-MM-dd_HH-mm-ss";
    /**
     * All fields are fixed width and zero padded, so for four-digit years the names sort by time
     * in plain string order. Two names made in the same second with the same suffix are equal.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern(TIME_PATTERN);

    private FileNamingUtils() {
    }

    public static String fileNameWithTime(LocalDateTime time, String suffix) {
        return TIME_FORMATTER.format(time) + suffix;
    }

    /**
     * The number of chars of the time stamp at the start of the names.
     */
    public static int timePatternLength() {
        return TIME_PATTERN.length();
    }

    /**
     * The time stamp at the start of the name, or null when the name does not start with one.
     */
    public static LocalDateTime extractTime(String fileName) {
        // Shorter names cannot hold a stamp, and this keeps the substring below in range.
        if (fileName.length() < TIME_PATTERN.length()) {
            return null;
        }
        try {
            // Only the leading chars are parsed, so any suffix is accepted.
            return LocalDateTime.parse(fileName.substring(0, TIME_PATTERN.length()), TIME_FORMATTER);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
