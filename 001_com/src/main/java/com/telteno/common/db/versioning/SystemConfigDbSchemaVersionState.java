/*
 * Stores the schema version and the set of applied patches as two text settings of a SystemConfig,
 * for DbInitializerImpl to read and update while it creates or upgrades a database. Each change to
 * the patches reads the whole setting, changes the set and writes it back in ascending order.
 */
package com.telteno.common.db.versioning;

import com.telteno.common.db.init.versioning.DbSchemaVersionState;
import com.telteno.common.sysconf.Setting;
import com.telteno.common.sysconf.SystemConfig;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Keeps the schema version in the "db.version" setting and the applied patches, comma-separated,
 * in the "db.patches" setting of the system configuration.
 */
public class SystemConfigDbSchemaVersionState implements DbSchemaVersionState {

    /**
     * Each Setting is given as a lambda returning its key string.
     */
    private static final Setting DB_VERSION = () -> "db.version";
    private static final Setting DB_PATCHES = () -> "db.patches";

    private final SystemConfig systemConfig;

    public SystemConfigDbSchemaVersionState(final SystemConfig systemConfig) {
        this.systemConfig = Objects.requireNonNull(systemConfig);
    }

    @Override
    public int getDbVersion() {
        return parseCurrentDbVersion(systemConfig.getSetting(DB_VERSION));
    }

    @Override
    public void setDbVersion(final int version) {
        systemConfig.setSetting(DB_VERSION, Integer.toString(version));
    }

    @Override
    public void registerPatch(final int patch) {
        final Set<Integer> patches = getRegisteredPatches();
        // The setting is written only when the set changes, so registering a patch a second time
        // writes nothing.
        if (patches.add(patch)) {
            savePatches(patches);
        }
    }

    @Override
    public void unregisterPatch(final int patch) {
        final Set<Integer> patches = getRegisteredPatches();
        if (patches.remove(patch)) {
            savePatches(patches);
        }
    }

    @Override
    public Set<Integer> getRegisteredPatches() {
        // TreeSet keeps patches ascending, so registering 5 when "3,7" is saved gives "3,5,7";
        // blank entries as in "3,,7" are skipped, and an entry that is not a number throws
        // NumberFormatException.
        final Set<Integer> patches = new TreeSet<>();
        final String value = systemConfig.getSetting(DB_PATCHES);
        if (value != null) {
            for (final String patch : value.split(",")) {
                if (!patch.isBlank()) {
                    patches.add(Integer.parseInt(patch.trim()));
                }
            }
        }
        return patches;
    }

    /**
     * A missing or blank value means version 0.
     *
     * @throws IllegalStateException if the value is not a number
     */
    protected int parseCurrentDbVersion(final String value) {
        // With 0, DbInitializerImpl looks for a "-- db version 0" marker when it upgrades a
        // non-empty database that lacks this setting.
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            // Spaces around the number are trimmed, so " 12 " reads as 12.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid database version: " + value, e);
        }
    }

    private void savePatches(final Set<Integer> patches) {
        systemConfig.setSetting(DB_PATCHES, patches.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }
}
