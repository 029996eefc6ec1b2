/*
 * Collects everything needed to export a domain's policy into one immutable holder, built through
 * a fluent Builder. The builder starts with defaults: a version lookup that answers -1, an empty
 * Cosmos exclusion set, empty OID-keyed maps, admin policies on and initial policy off. Setters
 * override these defaults. build() can merge generators made by a PolicyExportCustomization into
 * the OID maps before the private constructor copies every field across. The domain policies are
 * not set directly but taken from the effective policies at construction, so effectivePolicies
 * must be given before build().
 */
package com.telteno.fspms.api.policy;

import com.telteno.common.product.ProductEdition;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.settings.schema.DefaultSettings;

import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class PolicyExport {
    private final Domain domain;
    private final String policyCounter;
    private final Signature signer;
    private final DomainPolicies domainPolicies;
    private final EffectivePolicies effectivePolicies;
    private final Function<String, Integer> productOidToProductVersionMap;
    private final ProductEdition productEdition;
    private final Set<String> excludedFromCosmos;
    private final Mibs mibs;
    private final DefaultSettings defaultSettings;
    private final Map<String, PolicyTableRowFilter> oidToRowFilterMap;
    private final Map<String, PolicyTableGenerator> oidToPolicyTableGeneratorMap;
    private final Map<String, PolicySettingGenerator> oidToPolicySettingGeneratorMap;
    private final boolean adminPolicies;
    private final boolean initialPolicy;

    /**
     * Copies the builder's references as they are, so the maps and the set are shared with the
     * builder, not copied. Throws NullPointerException if no effective policies were set, because
     * domainPolicies is read from them.
     */
    private PolicyExport(final PolicyExport.Builder builder) {
        domain = builder.domain;
        policyCounter = builder.policyCounter;
        signer = builder.signer;
        domainPolicies = builder.effectivePolicies.getDomainPolicies();
        effectivePolicies = builder.effectivePolicies;
        productOidToProductVersionMap = builder.productOidToProductVersionMap;
        productEdition = builder.productEdition;
        excludedFromCosmos = builder.excludedFromCosmos;
        mibs = builder.mibs;
        defaultSettings = builder.defaultSettings;
        oidToRowFilterMap = builder.oidToRowFilterMap;
        oidToPolicyTableGeneratorMap = builder.oidToPolicyTableGeneratorMap;
        oidToPolicySettingGeneratorMap = builder.oidToPolicySettingGeneratorMap;
        adminPolicies = builder.adminPolicies;
        initialPolicy = builder.initialPolicy;
    }

    // Getters
    public Domain getDomain() {
        return domain;
    }

    public String getPolicyCounter() {
        return policyCounter;
    }

    public Signature getSigner() {
        return signer;
    }

    public DomainPolicies getDomainPolicies() {
        return domainPolicies;
    }

    public EffectivePolicies getEffectivePolicies() {
        return effectivePolicies;
    }

    public Function<String, Integer> getProductOidToProductVersionMap() {
        return productOidToProductVersionMap;
    }

    public ProductEdition getProductEdition() {
        return productEdition;
    }

    public Set<String> getExcludedFromCosmos() {
        return excludedFromCosmos;
    }

    public Mibs getMibs() {
        return mibs;
    }

    public DefaultSettings getDefaultSettings() {
        return defaultSettings;
    }

    public Map<String, PolicyTableRowFilter> getOidToRowFilterMap() {
        return oidToRowFilterMap;
    }

    public Map<String, PolicyTableGenerator> getOidToPolicyTableGeneratorMap() {
        return oidToPolicyTableGeneratorMap;
    }

    public Map<String, PolicySettingGenerator> getOidToPolicySettingGeneratorMap() {
        return oidToPolicySettingGeneratorMap;
    }

    /**
     * True unless the export was built by policyExportForStatus, the only place that turns it off.
     */
    public boolean isAdminPolicies() {
        return adminPolicies;
    }

    /**
     * When true, build() skipped the row filter and table generator factories that implement
     * RemoteActionProvider.
     */
    public boolean isInitialPolicy() {
        return initialPolicy;
    }

    /**
     * Fluent builder in which each setter returns this so calls can be chained; only the domain is
     * fixed when the builder is created.
     */
    public static final class Builder {
        private final Domain domain;
        private String policyCounter;
        private Signature signer;
        private EffectivePolicies effectivePolicies;

        public static Builder policyExportFor(final Domain domain) {
            return new PolicyExport.Builder(domain);
        }

        /**
         * Builds an export tied to no domain: the domain is null, the counter is fixed to "1", the
         * effective policies come from the given status map and admin policies are switched off.
         * An export customizer must not be added to this builder, because build() then reads the
         * domain's ID.
         */
        public static Builder policyExportForStatus(final Map<String, String> status) {
            final PolicyExport.Builder builder = new PolicyExport.Builder(null)
                                              .policyCounter("1")
                                              .effectivePolicies(EffectivePolicies.effectivePoliciesForStatus(status));
            builder.adminPolicies = false;
            return builder;
        }

        /**
         * Fallback lookup used when no version map is supplied: every OID maps to -1.
         */
        private Function<String, Integer> productOidToProductVersionMap = ((Function<String, Integer>) productOid -> -1);
        private ProductEdition productEdition;
        private Set<String> excludedFromCosmos = Collections.emptySet();
        private Mibs mibs;
        private DefaultSettings defaultSettings;
        /**
         * build() fills these maps further when a customization is set. A map passed to a setter
         * below is used directly, so build() adds its entries into the caller's map.
         */
        private Map<String, PolicyTableRowFilter> oidToRowFilterMap = new HashMap<>();
        private Map<String, PolicyTableGenerator> oidToPolicyTableGeneratorMap = new HashMap<>();
        private Map<String, PolicySettingGenerator> oidToPolicySettingGeneratorMap = new HashMap<>();
        private PolicyExportCustomization exportCustomization = null;
        private boolean adminPolicies = true;
        private boolean initialPolicy = false;

        private Builder(final Domain domain) {
            this.domain = domain;
        }

        public PolicyExport.Builder policyCounter(final String policyCounter) {
            this.policyCounter = policyCounter;
            return this;
        }

        public PolicyExport.Builder signer(final Signature signer) {
            this.signer = signer;
            return this;
        }

        public PolicyExport.Builder effectivePolicies(final EffectivePolicies effectivePolicies) {
            this.effectivePolicies = effectivePolicies;
            return this;
        }

        public PolicyExport.Builder productOidToProductVersionMap(final Function<String, Integer> productOidToProductVersionMap) {
            this.productOidToProductVersionMap = productOidToProductVersionMap;
            return this;
        }

        public PolicyExport.Builder mibs(final Mibs mibs) {
            this.mibs = mibs;
            return this;
        }

        public PolicyExport.Builder defaultSettings(final DefaultSettings defaultSettings) {
            this.defaultSettings = defaultSettings;
            return this;
        }

        public PolicyExport.Builder rowFilters(final Map<String, PolicyTableRowFilter> oidToRowFilter) {
            this.oidToRowFilterMap = oidToRowFilter;
            return this;
        }

        public PolicyExport.Builder tableGenerators(final Map<String, PolicyTableGenerator> oidToPolicyTableGeneratorMap) {
            this.oidToPolicyTableGeneratorMap = oidToPolicyTableGeneratorMap;
            return this;
        }

        public PolicyExport.Builder settingGenerators(final Map<String, PolicySettingGenerator> oidToPolicySettingGeneratorMap) {
            this.oidToPolicySettingGeneratorMap = oidToPolicySettingGeneratorMap;
            return this;
        }

        public PolicyExport.Builder exportCustomizer(final PolicyExportCustomization exportCustomization) {
            this.exportCustomization = exportCustomization;
            return this;
        }

        /**
         * Also replaces the Cosmos exclusion set with the edition's excludes, or with an empty set
         * for a null edition. A later call to excludedFromCosmos therefore overrides it, and an
         * earlier one is lost.
         */
        public PolicyExport.Builder productEdition(final ProductEdition productEdition) {
            this.productEdition = productEdition;
            return excludedFromCosmos(productEdition != null ? productEdition.getCosmosExcludes() : Collections.emptySet());
        }

        /**
         * Duplicate names collapse into one entry; calling with no arguments leaves an empty set.
         */
        public PolicyExport.Builder excludedFromCosmos(final String... excludedFromCosmos) {
            return excludedFromCosmos(new HashSet(Arrays.asList(excludedFromCosmos)));
        }

        private PolicyExport.Builder excludedFromCosmos(final Set<String> excludedFromCosmos) {
            this.excludedFromCosmos = excludedFromCosmos;
            return this;
        }

        public PolicyExport.Builder initialPolicy(final boolean initialPolicy) {
            this.initialPolicy = initialPolicy;
            return this;
        }

        /**
         * Merges the customization's factories into the three OID maps, then creates the export. A
         * factory's output replaces any entry already stored under the same OID. Without a
         * customization the maps are used as given.
         */
        public PolicyExport build() {
            if (exportCustomization != null) {
                // The domain must be non-null here, because each row filter and table generator is
                // created for this domain ID.
                final long domainId = domain.getId();

                final Map<String, PolicyTableRowFilterFactory> oidToRowFilterFactory = exportCustomization.getPolicyTableRowFilterFactories();
                final Map<String, PolicyTableGeneratorFactory> oidToPolicyTableFactory = exportCustomization.getPolicyTableGeneratorFactories();

                oidToRowFilterFactory.forEach((oid, factory) -> {
                    // With initialPolicy=false every factory is used; with true, only factories
                    // that do not implement RemoteActionProvider are used.
                    if (!initialPolicy || !(factory instanceof RemoteActionProvider)) {
                        oidToRowFilterMap.put(oid, factory.createRowFilter(domainId));
                    }
                });
                oidToPolicyTableFactory.forEach((oid, factory) -> {
                    if (!initialPolicy || !(factory instanceof RemoteActionProvider)) {
                        oidToPolicyTableGeneratorMap.put(oid, factory.createPolicyTableGenerator(domainId));
                    }
                });

                // Setting generators ignore initialPolicy and take no domain ID, so every factory
                // in this map produces an entry.
                exportCustomization.getPolicySettingGeneratorFactories().forEach(
                        (oid, factory) -> oidToPolicySettingGeneratorMap.put(oid, factory.createSettingGenerator()));
            }

            return new PolicyExport(this);
        }
    }
}
