package com.telteno.psp.service.su;

import com.fasterxml.jackson.annotation.JsonValue;
import com.telteno.common.lang.Entity;

import java.util.Locale;

/**
 * Result of installing one software update on a host, as reported in the installation log table.
 * The id is what hosts report and what is stored; JSON uses key().
 */
public enum InstallationResult implements Entity<Integer> {
    /**
     * Hosts report these ids and they are stored, so keep each constant's id unchanged.
     */
    INSTALLATION_NOT_STARTED(1),
    DOWNLOAD_SUCCESSFUL(2),
    DOWNLOAD_ERROR(3),
    INSTALLATION_SUCCESSFUL(4),
    INSTALLATION_ERROR(5),
    INSTALLATION_STATUS_UNKNOWN(6),
    SIGNATURE_VERIFICATION_ERROR(7),
    NO_SIGNATURE(8),
    INSTALLATION_HUNG(9),
    EXCLUDED(10),
    MANUAL_DOWNLOAD_REQUIRED(11),
    /**
     * Its id is the negative of MANUAL_DOWNLOAD_REQUIRED's, and parse also accepts "-11".
     */
    MANUAL_DOWNLOAD_DONE(-11),
    INSTALLATION_SUCCESSFUL_PENDING_REBOOT(12),
    INSTALLATION_CANCELLED(13),
    CONTINUE_AFTER_REBOOT(14),
    PENDING_USER_ACTION(15);

    private final int id;

    InstallationResult(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Lower-case constant name, e.g. "no_signature"; used in JSON and in search documents.
     */
    @JsonValue
    public String key() {
        // Renaming a constant changes its JSON value and the values already in search documents.
        return name().toLowerCase(Locale.ROOT);
    }

    public String getResourceKey() {
        return key();
    }

    /**
     * Accepts the numeric id or the key (any case); null when the value matches nothing.
     */
    public static InstallationResult parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String trimmed = value.trim();
        for (InstallationResult result : values()) {
            // Names are matched ignoring case but are not otherwise normalized, so "no signature"
            // gives null while "NO_SIGNATURE" matches.
            if (String.valueOf(result.id).equals(trimmed) || result.name().equalsIgnoreCase(trimmed)) {
                return result;
            }
        }
        return null;
    }
}
