/*
 * Builds a one-line description of the Linux distribution by trying a fixed sequence of sources
 * and keeping the first one that yields a non-null string. The sources are the lsb_release
 * command, then the /etc/lsb-release and /etc/os-release property files, then the first line of
 * distribution-specific release files, ending with /etc/release. SubprocessOutputValue supplies
 * command execution and the platform dispatch, and calls getLinuxValue again only while no
 * non-null value has been cached. On Windows no description is produced.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.PropertiesUtils;
import com.telteno.common.util.QuotedStringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.exec.Executor;

public final class LinuxDistroDescriptionValue extends SubprocessOutputValue {

    public LinuxDistroDescriptionValue(Executor executor) {
        super(executor);
    }

    @Override
    protected String getWindowsValue() {
        // Windows has no distribution description, so getValue keeps returning null there.
        return null;
    }

    /**
     * Collects Linux distribution description.
     *
     * <p>First we try the lsb_release command, then the file /etc/lsb-release,
     * then the NAME and VERSION_ID properties from /etc/os-release.
     * <p>Otherwise we read the first line of known distribution release files like suse or fedora release,
     * with /etc/release as the last chance.
     */
    @Override
    protected String getLinuxValue() {
        // Each step runs only while value is still null, so the order decides which source wins
        // when several exist. Once /etc/os-release exists and can be read, getFromOsReleaseFile
        // returns a non-null string, so none of the release files below are consulted.
        String value = getFromLsbReleaseUtil();
        if (value == null) {
            value = getFromLsbReleaseFile();
        }
        if (value == null) {
            value = getFromOsReleaseFile();
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/SuSE-release", "SuSE");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/fedora-release", "Fedora");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/turbolinux-release", "Turbolinux");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/asianux-release", "Asianux");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/enterprise-release", "Oracle Enterprise Linux");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/mandriva-release", "Mandriva");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/mandrakelinux-release", "Mandrake");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/mandrake-release", "mandrake");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/gentoo-release", "Gentoo");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/slackware-version", "Slackware");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/arch-release", "Arch Linux");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/arklinux-release", "Ark Linux");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/lfs-release", "Linux From Scratch");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/pld-release", "PLD Linux");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/e-smith-release", "SME Server");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/sun-release", "Sun JDS");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/yellowdog-release", "Yellow Dog");
        }
        // Debian is checked only after every file above is missing or unreadable; its file holds a
        // bare version, so getDebianVersion adds the name in front.
        if (value == null) {
            value = getDebianVersion();
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/redhat-release", "Red Hat");
        }
        if (value == null) {
            value = getFirstLineFromFile("/etc/release", null);
        }
        return value;
    }

    private String getDebianVersion() {
        String debianVersion = getFirstLineFromFile("/etc/debian_version", null);
        if (debianVersion != null) {
            return "Debian GNU/Linux " + debianVersion;
        }
        return null;
    }

    private String getFromLsbReleaseUtil() {
        try {
            // A missing command or a non-zero exit reaches here as an IOException from the
            // executor and makes this source return null. The release is appended only when the
            // description lacks it: "Ubuntu 22.04.3 LTS" with release "22.04" stays as it is,
            // while "Some Linux" with "7" becomes "Some Linux 7".
            String description = getCommandOutput("lsb_release -sd");
            description = normalizeDescription(description);
            String release = getCommandOutput("lsb_release -sr");
            release = release.trim();
            if (!description.contains(release)) {
                description += " " + release;
            }
            return description;
        } catch (IOException ignored) {
            return null;
        }
    }

    private String getFromLsbReleaseFile() {
        try {
            File lsbReleaseFile = new File("/etc/lsb-release");
            if (!lsbReleaseFile.exists()) {
                return null;
            }
            // A file without DISTRIB_DESCRIPTION gives null here, which normalizeDescription
            // passes through so the chain moves on.
            String description = PropertiesUtils.readProperties(lsbReleaseFile).get("DISTRIB_DESCRIPTION");
            description = normalizeDescription(description);
            return description;
        } catch (IOException ignored) {
            return null;
        }
    }

    private String getFromOsReleaseFile() {
        try {
            File osReleaseFile = new File("/etc/os-release");
            if (!osReleaseFile.exists()) {
                return null;
            }
            Map<String, String> properties = PropertiesUtils.readProperties(osReleaseFile);
            // Missing keys fall back to "Linux" and an empty version, so NAME="Fedora Linux" with
            // VERSION_ID=39 gives "Fedora Linux 39", while a file with neither key gives "Linux "
            // with a trailing space.
            return normalizeDescription(properties.getOrDefault("NAME", "Linux")) + " " +
                normalizeDescription(properties.getOrDefault("VERSION_ID", ""));
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Null is returned unchanged, so callers can pass a missing property straight through;
     * trimming runs before QuotedStringUtils.unquote sees the text.
     */
    private String normalizeDescription(String description) {
        if (description != null) {
            description = description.trim();
            description = QuotedStringUtils.unquote(description);
        }
        return description;
    }

    private String getFirstLineFromFile(String filePath, String defaultDescription) {
        // A missing or unreadable file returns null so the chain moves on, whereas an existing
        // file with an empty or blank first line returns defaultDescription, which may itself be
        // null. FileReader decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line = reader.readLine();
            return !StringUtils.isBlank(line) ? line : defaultDescription;
        } catch (IOException ignored) {
            return null;
        }
    }
}
