package com.telteno.psp.common.mibs;

/**
 * Classpath packages holding the product MIB files, their string tables and the Cosmos settings
 * schema.
 */
public enum Resources {
    MIBS_PM("com.telteno.psp.common.mibs.pm"),
    MIBS_PSB("com.telteno.psp.common.mibs.psb"),
    /**
     * Repeats the PM and PSB packages; keep it in step when either changes.
     */
    MIBS_ALL("com.telteno.psp.common.mibs.pm", "com.telteno.psp.common.mibs.psb"),
    STRING_TABLES("com.telteno.psp.common.mibs.stringtables"),
    COSMOS_SCHEMA("com.telteno.psp.common.mibs.cosmos");

    private final String[] basePackages;

    Resources(String... basePackages) {
        this.basePackages = basePackages;
    }

    public String[] getBasePackages() {
        // A copy, so callers cannot alter the enum's array.
        return basePackages.clone();
    }
}
