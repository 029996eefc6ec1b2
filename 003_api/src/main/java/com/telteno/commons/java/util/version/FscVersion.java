package com.telteno.commons.java.util.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Product version "major.minor[.servicerelease[.build]]", e.g. "14.00" or "15.30.1.4567". Missing
 * components are zero; versions compare and equal by their numbers only, so "14.00" equals
 * "14.0.0.0".
 */
public final class FscVersion implements Comparable<FscVersion>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One to nine digits per part keeps every part within int range for Integer.parseInt. The
     * pattern allows two to four parts.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d{1,9}(\\.\\d{1,9}){1,3}");

    /**
     * Numeric order part by part, so 15.4 sorts below 15.30 whatever the text looks like.
     */
    private static final Comparator<FscVersion> ORDER = Comparator.comparingInt(FscVersion::getMajorVersion)
            .thenComparingInt(FscVersion::getMinorVersion)
            .thenComparingInt(FscVersion::getServiceReleaseVersion)
            .thenComparingInt(FscVersion::getBuildNumber);

    /**
     * Used by versionOf when the class comes from no versioned jar (e.g. run from an IDE).
     */
    private static final FscVersion UNKNOWN_VERSION = createFscVersion(0, 0, 0, 0);

    private final int majorVersion;
    private final int minorVersion;
    private final int serviceReleaseVersion;
    private final int buildNumber;
    /**
     * Kept apart from the numbers so toString and JSON give back a parsed string as written, e.g.
     * "14.00" rather than "14.00.0".
     */
    private final String text;

    private FscVersion(int majorVersion, int minorVersion, int serviceReleaseVersion, int buildNumber, String text) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.serviceReleaseVersion = serviceReleaseVersion;
        this.buildNumber = buildNumber;
        this.text = text;
    }

    /**
     * The minor part is written with two digits; the build part only when it is not zero, e.g.
     * (14, 0, 0, 0) gives "14.00.0".
     */
    public static FscVersion createFscVersion(int majorVersion, int minorVersion, int serviceReleaseVersion,
                                              int buildNumber) {
        // %02d only pads, so minor 5 gives "05" while 123 stays "123". (15, 5, 1, 4567) gives
        // "15.05.1.4567".
        String text = majorVersion + "." + String.format("%02d", minorVersion) + "." + serviceReleaseVersion
                + (buildNumber != 0 ? "." + buildNumber : "");
        return new FscVersion(majorVersion, minorVersion, serviceReleaseVersion, buildNumber, text);
    }

    /**
     * Keeps the text as given for toString.
     *
     * @throws IllegalArgumentException if the text is not a valid version
     */
    @JsonCreator
    public static FscVersion parseFscVersion(String version) {
        // Validated first, so the parseInt calls below cannot fail.
        if (!isValidFscVersion(version)) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        // After validation this always yields two to four parts made only of digits.
        String[] parts = version.split("\\.");
        return new FscVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                parts.length > 2 ? Integer.parseInt(parts[2]) : 0,
                parts.length > 3 ? Integer.parseInt(parts[3]) : 0,
                version);
    }

    /**
     * Null or blank text is not valid.
     */
    public static boolean isValidFscVersion(String version) {
        return version != null && VERSION_PATTERN.matcher(version).matches();
    }

    /**
     * The Implementation-Version of the jar the class was loaded from; 0.00.0 when that is missing
     * or not a valid version.
     */
    public static FscVersion versionOf(Class<?> clazz) {
        Package classPackage = clazz.getPackage();
        String version = classPackage != null ? classPackage.getImplementationVersion() : null;
        // A missing or malformed Implementation-Version falls back to 0.00.0 instead of throwing.
        return isValidFscVersion(version) ? parseFscVersion(version) : UNKNOWN_VERSION;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getServiceReleaseVersion() {
        return serviceReleaseVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getMajorVersionString() {
        return Integer.toString(majorVersion);
    }

    /**
     * Two digits, e.g. "00" for 14.00.
     */
    public String getMinorVersionString() {
        return String.format("%02d", minorVersion);
    }

    public String getServiceReleaseVersionString() {
        return Integer.toString(serviceReleaseVersion);
    }

    public String getBuildNumberString() {
        return Integer.toString(buildNumber);
    }

    @Override
    public int compareTo(FscVersion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FscVersion)) return false;
        return compareTo((FscVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the numbers only, matching equals.
        return Objects.hash(majorVersion, minorVersion, serviceReleaseVersion, buildNumber);
    }

    /**
     * JSON writes the text, and parseFscVersion reads it back into an equal version.
     */
    @JsonValue
    @Override
    public String toString() {
        return text;
    }
}
