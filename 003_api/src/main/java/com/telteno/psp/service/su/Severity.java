package com.telteno.psp.service.su;

import com.telteno.common.lang.Entity;

import java.util.Locale;

/**
 * Severity of a security update, most severe first; the id is what is stored in
 * software_updates.severity.
 */
public enum Severity implements Entity<Integer> {
    /**
     * Ids are persisted, so renumbering an existing constant remaps stored rows. Declaration order
     * is also the compareTo order, most severe first.
     */
    CRITICAL(0),
    IMPORTANT(1),
    MODERATE(2),
    LOW(3),
    UNCLASSIFIED(4);

    private final int id;

    Severity(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Unlike parse, an unknown id throws instead of returning null.
     */
    public static Severity resolveSeverityById(int id) {
        for (Severity value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown software update severity ID: " + id);
    }

    /**
     * Reads a severity as reported by hosts: the numeric id or the name in any case; null when
     * blank or unknown.
     */
    public static Severity parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Locale.ROOT makes "critical" upper-case to "CRITICAL" even under a Turkish default
        // locale, which would otherwise produce a dotted capital I.
        String name = value.trim().toUpperCase(Locale.ROOT);
        for (Severity severity : values()) {
            // Ids match as text: "1" gives IMPORTANT, but "01" gives null.
            if (String.valueOf(severity.id).equals(name) || severity.name().equals(name)) {
                return severity;
            }
        }
        return null;
    }
}
