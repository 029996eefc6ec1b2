package com.telteno.common.sysconf;

/**
 * A named system configuration setting. Its name comes from {@link NamedSetting}, so that Kotlin
 * implementations can give it as a property; Kotlin code creates ad hoc settings with
 * {@code Setting { "name" }}.
 */
@FunctionalInterface
public interface Setting extends NamedSetting {

    /**
     * Checks a stored numeric value; the default implementation accepts any value.
     */
    default long validateValue(long value, long defaultValue) {
        // Overrides may clamp or replace the value; defaultValue is passed so they can fall back
        // to it.
        return value;
    }

    /**
     * Used for a numeric setting that has no stored value.
     */
    default long getLongDefaultValue() {
        // Used by the one-argument getLongSetting.
        return 0L;
    }
}
