/*
 * Parses "major.minor" strings into two numbers that order versions numerically. It also carries a
 * database row id that plays no part in ordering or equality.
 */
package com.telteno.fspms.oneclient.service;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CosmosSchemaVersion implements Comparable<CosmosSchemaVersion> {
    /**
     * The whole string must match. Zeros leading the minor part are skipped and trailing
     * non-digits are ignored, so "1.05-beta" becomes 1.5, while "1.2rc1" fails because of its
     * final digit.
     */
    private static final Pattern SCHEMA_VERSION = Pattern.compile("(\\d+)\\.0*(\\d+)\\D*");

    private final long major;
    private final long minor;
    private final long id;

    public static CosmosSchemaVersion schemaVersionOf(String version) {
        return new CosmosSchemaVersion(version, 0);
    }

    /**
     * A number too large for a long throws NumberFormatException, which is an
     * IllegalArgumentException, so it also yields null here; a null string still throws.
     */
    public static CosmosSchemaVersion schemaVersionOrNull(String version) {
        try {
            return new CosmosSchemaVersion(version, 0);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    CosmosSchemaVersion(String version, long id) {
        this.id = id;
        Matcher versionMatcher = SCHEMA_VERSION.matcher(version);

        if (!versionMatcher.matches()) {
            throw new IllegalArgumentException("Wrong schema version is not accepted");
        }

        major = Long.parseLong(versionMatcher.group(1));
        minor = Long.parseLong(versionMatcher.group(2));
    }


    public long getId() {
        return id;
    }

    @Override
    public int compareTo(@NotNull CosmosSchemaVersion o) {
        // Major decides first, then minor, so 2.10 is greater than 2.9.
        if (major < o.major) {
            return -1;
        } else if (major == o.major) {
            if (minor < o.minor) {
                return -1;
            } else if (minor == o.minor) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CosmosSchemaVersion)) return false;
        CosmosSchemaVersion that = (CosmosSchemaVersion) o;
        return major == that.major &&
                minor == that.minor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        // Gives the normalized form with no suffix or leading zeros, and this is what the
        // repository stores.
        return String.valueOf(major) + "." + minor;
    }
}
