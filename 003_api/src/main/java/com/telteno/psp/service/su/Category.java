package com.telteno.psp.service.su;

import com.telteno.common.lang.Entity;

import java.util.Locale;

/**
 * Kind of a software update. Security updates have id 0; the id is what is stored in
 * software_updates.category.
 */
public enum Category implements Entity<Integer> {
    /**
     * These ids are stored, so renumbering a constant changes the meaning of existing rows.
     */
    SECURITY_UPDATE(0),
    SECURITY_TOOL(1),
    NON_SECURITY_UPDATE(2),
    SERVICE_PACK(3);

    private final int id;

    Category(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static Category resolveCategoryById(int id) {
        for (Category value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // Unlike parse, an unknown id throws here instead of returning null.
        throw new IllegalArgumentException("Unknown software update category ID: " + id);
    }

    /**
     * Reads a category as reported by hosts: the numeric id or the name ("service pack",
     * "Service_Pack"...); null when blank or unknown.
     */
    public static Category parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Spaces and hyphens become "_", so " service-pack " and "Service Packs" give
        // "SERVICE_PACK" and "SERVICE_PACKS"; the plural matches through the appended "S".
        String name = value.trim().toUpperCase(Locale.ROOT).replaceAll("[\\s-]+", "_");
        for (Category category : values()) {
            if (String.valueOf(category.id).equals(name) || category.name().equals(name)
                    || (category.name() + "S").equals(name)) {
                return category;
            }
        }
        return null;
    }
}
