/*
 * Lists five severity levels from 1 (INFO) to 5 (SECURITY_ALERT) and maps numeric levels back to
 * constants; each constant's display name comes from a resource string keyed by its level, and
 * toString returns that name.
 */
package com.telteno.fspms.api.hostmessage;

import com.telteno.common.util.ResourceUtils;

/**
 * Alerts severity type.
 *
 * @see Alert
 * @see ScanningReport
 */
public enum Severity {

    INFO(1),
    WARNING(2),
    ERROR(3),
    FATAL_ERROR(4),
    SECURITY_ALERT(5);

    public static final int FIRST_SEVERITY_LEVEL = INFO.level;
    public static final int LAST_SEVERITY_LEVEL = SECURITY_ALERT.level;

    public static boolean isValidSeverity(final int severity) {
        // Checks the range 1 to 5 inclusive, so 0 and 6 are invalid.
        return severity >= FIRST_SEVERITY_LEVEL && severity <= LAST_SEVERITY_LEVEL;
    }
    
    /**
     * Linear scan over the values; a level without a constant, such as 7, returns null.
     */
    public static Severity getSeverityByLevel(final long level) {
        for (Severity severity : Severity.values()) {
            if (level == severity.getLevel()) {
                return severity;
            }
        }
        return null;
    }

    private final int level;
    private final String name;

    Severity(final int level) {
        this.level = level;
        this.name = ResourceUtils.getResourceString(Integer.toString(level));
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
