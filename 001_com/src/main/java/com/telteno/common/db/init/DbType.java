package com.telteno.common.db.init;

/**
 * Database engines the server can run on.
 */
public enum DbType {
    /**
     * name() gives the constant, such as "MYSQL", while getName() gives "MySQL".
     */
    H2("H2"),
    MYSQL("MySQL");

    private final String name;

    DbType(final String name) {
        this.name = name;
    }

    /**
     * Display name, e.g. "MySQL".
     */
    public String getName() {
        return name;
    }
}
