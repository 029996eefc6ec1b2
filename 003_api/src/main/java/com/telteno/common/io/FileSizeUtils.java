package com.telteno.common.io;

import java.util.Locale;

public final class FileSizeUtils {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private FileSizeUtils() {
    }

    /**
     * E.g. "512 bytes", "1.5 KB", "10.0 GB" (units of 1024, one decimal).
     */
    public static String byteCountToDisplaySize(long byteCount) {
        // Math.abs lets negative counts use units too. Counts below 1024 are shown without
        // decimals.
        if (Math.abs(byteCount) < 1024) {
            return byteCount + " bytes";
        }
        double value = byteCount;
        int unit = -1;
        // 1536 gives 1.5 KB. Scaling stops at EB, the largest unit in the table.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point as "." on every system.
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    public static boolean displaySizeDiffersForByteCounts(long byteCount1, long byteCount2) {
        // The rendered texts are compared, so 1024 and 1030 both give "1.0 KB" and do not differ.
        return !byteCountToDisplaySize(byteCount1).equals(byteCountToDisplaySize(byteCount2));
    }
}
