/*
 * Holds the settings of one installation package configuration: ids, operation type, package
 * header, included and excluded file lists, overridden entry bodies and an optional product id.
 * The constructor takes a Builder, either a fresh one or one pre-filled from an existing config by
 * sameInstallationPackageConfig and then changed. Lists and maps are stored as the same references
 * the builder holds, so a config and one copied from it share them.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.util.IniFile;
import com.telteno.fspms.api.installation.InstallationOperationType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PackageConfig {

    private final long id;
    private final long packageId;
    private final InstallationOperationType operationType;
    private final IniFile packageHeader;
    private final List<String> includedFiles;
    private final List<String> excludedFiles;
    /**
     * The builder defaults this to an empty map, but a caller can set null, and
     * getOverriddenEntryBody tolerates that.
     */
    private final Map<String, byte[]> overriddenEntries;
    private final Integer productId;

    public PackageConfig(final Builder builder) {
        this.id = builder.id;
        this.packageId = builder.packageId;
        this.operationType = builder.operationType;
        this.packageHeader = builder.packageHeader;
        this.includedFiles = builder.includedFiles;
        this.excludedFiles = builder.excludedFiles;
        this.overriddenEntries = builder.overriddenEntries;
        this.productId = builder.productId;
    }

    public long getId() {
        return id;
    }

    public long getPackageId() {
        return packageId;
    }

    public InstallationOperationType getOperationType() {
        return operationType;
    }

    public IniFile getPackageHeader() {
        return packageHeader;
    }

    public List<String> getIncludedFiles() {
        return includedFiles;
    }

    public List<String> getExcludedFiles() {
        return excludedFiles;
    }

    public Map<String, byte[]> getOverriddenEntries() {
        return overriddenEntries;
    }

    public byte[] getOverriddenEntryBody(final String entryName) {
        // Returns null when the map is null, when the name is absent, or when the name maps to
        // null. Callers cannot tell these cases apart.
        return overriddenEntries != null ? overriddenEntries.get(entryName) : null;
    }

    public Integer getProductId() {
        return productId;
    }

    public static final class Builder {
        public static Builder installationPackageConfig() {
            return new Builder();
        }

        /**
         * Copies field by field, passing along the same list and map references. A change made to
         * one of those collections shows in both configs.
         */
        public static Builder sameInstallationPackageConfig(final PackageConfig config) {
            return installationPackageConfig()
                    .id(config.getId())
                    .packageId(config.getPackageId())
                    .operationType(config.getOperationType())
                    .packageHeader(config.getPackageHeader())
                    .includedFiles(config.getIncludedFiles())
                    .excludedFiles(config.getExcludedFiles())
                    .overriddenEntries(config.getOverriddenEntries())
                    .productId(config.getProductId());
        }

        private long id;
        private long packageId;
        private InstallationOperationType operationType;
        private IniFile packageHeader;
        private Map<String, byte[]> overriddenEntries;
        private List<String> includedFiles;
        private List<String> excludedFiles;
        public Integer productId;

        private Builder() {
            // -1 is the id when id() is never called. packageId defaults to 0, and the lists,
            // header, operation type and productId default to null.
            this.id = -1L;
            this.overriddenEntries = Collections.emptyMap();
        }

        public Builder id(final long id) {
            this.id = id;
            return this;
        }

        public Builder packageId(final long packageId) {
            this.packageId = packageId;
            return this;
        }

        public Builder operationType(final InstallationOperationType operationType) {
            this.operationType = operationType;
            return this;
        }

        public Builder packageHeader(final IniFile packageHeader) {
            this.packageHeader = packageHeader;
            return this;
        }

        public Builder overriddenEntries(final Map<String, byte[]> overriddenEntries) {
            this.overriddenEntries = overriddenEntries;
            return this;
        }

        public Builder includedFiles(final List<String> includedFiles) {
            this.includedFiles = includedFiles;
            return this;
        }

        public Builder excludedFiles(final List<String> excludedFiles) {
            this.excludedFiles = excludedFiles;
            return this;
        }

        public Builder productId(final Integer productId) {
            this.productId = productId;
            return this;
        }

        /**
         * build performs no checks, so any field never set keeps its default.
         */
        public PackageConfig build() {
            return new PackageConfig(this);
        }
    }
}
