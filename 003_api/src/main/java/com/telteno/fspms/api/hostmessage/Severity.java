/*
 * Ranks host message severities from INFO at level 1 to SECURITY_ALERT at level 5 and maps levels
 * back to constants. Each constant carries a resource key for its localized name, while JSON uses
 * the plain constant name, so serialized values do not depend on locale.
 */
package com.telteno.fspms.api.hostmessage;

import com.fasterxml.jackson.annotation.JsonValue;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.search.SearchField;

import java.util.Locale;

/**
 * Message severities.
 */
public enum Severity {
    INFO(1), 
    WARNING(2), 
    ERROR(3), 
    FATAL_ERROR(4), 
    SECURITY_ALERT(5);

    /**
     * isValidLevel uses these bounds, so levels 1 to 5 inclusive are valid and 0 or 6 are not.
     */
    public static final int LOWEST_SEVERITY_LEVEL = INFO.level;
    public static final int HIGHEST_SEVERITY_LEVEL = SECURITY_ALERT.level;

    public static boolean isValidLevel(int level) {
        return level >= LOWEST_SEVERITY_LEVEL && level <= HIGHEST_SEVERITY_LEVEL;
    }

    public static Severity getSeverityByLevel(long level) {
        for (Severity severity : values()) {
            // The long level is compared with each widened int level; a level with no constant,
            // such as 6, throws IllegalArgumentException.
            if (level == severity.getLevel())
                return severity;
        }
        throw new IllegalArgumentException("Unknown severity level: " + level);
    }

    private final int level;
    private final String nameKey;

    Severity(int level) {
        this.level = level;
        // The key is the level, an underscore and the constant name passed through
        // StringUtils.toLowerCase; it is looked up in SearchField's resources.
        this.nameKey = level + "_" + StringUtils.toLowerCase(name());
    }

    public int getLevel() { return level; }

    public String getName() {
        return getName(ResourceUtils.getResourceLocale());
    }

    public String getName(Locale locale) {
        return ResourceUtils.getResourceString(SearchField.class, nameKey, locale);
    }

    public String getNameKey() {
        return nameKey;
    }

    @Override
    public String toString() {
        // Gives the localized name, not the constant name; JSON output uses getJsonValue instead.
        return getName();
    }

    @JsonValue
    public String getJsonValue() {
        return name();
    }
}
