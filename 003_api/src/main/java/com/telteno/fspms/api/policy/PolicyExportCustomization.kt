package com.telteno.fspms.api.policy

/**
 * Registry of export hooks, each keyed by a table or setting OID string.
 */
interface PolicyExportCustomization {
    /**
     * Set of registered [PolicyTableRowFilterFactory] instances, that can filter rows of a specific table in a policy database.
     * Factories are mapped to OIDs of existing tables.
     * @return A read-only map of [PolicyTableRowFilterFactory]s with OIDs associated to them.
     * */
    val policyTableRowFilterFactories: Map<String, PolicyTableRowFilterFactory>

    /**
     * Set of registered [PolicyTableGeneratorFactory] instances, that can generate new tables in a policy database.
     * Factories are mapped to unique OIDs they can generate.
     * @return A read-only map of [PolicyTableGeneratorFactory]s with OIDs associated to them.
     * */
    val policyTableGeneratorFactories: Map<String, PolicyTableGeneratorFactory>

    /**
     * Get a map of source MIB node OIDs and the OIDs of the tables they should generate.
     * */
    val sourceOidToGeneratedTableOids: Map<String, List<String>>

    /**
     * Set of registered [PolicySettingGeneratorFactory] instances, that can generate policy settings for the list of OIDs they handle.
     * Factories are mapped to the OIDs they handle.
     * @return A read-only map of [PolicySettingGeneratorFactory]s mapped to their handled OID.
     * */
    val policySettingGeneratorFactories: Map<String, PolicySettingGeneratorFactory>

    /**
     * Registers a row filter for the table with this OID in the exported policy database.
     */
    fun addPolicyTableRowFilterFactory(oid: String, factory: PolicyTableRowFilterFactory)

    /**
     * Registers a generator for the new table with this OID.
     */
    fun addPolicyTableGeneratorFactory(oid: String, factory: PolicyTableGeneratorFactory)

    /**
     * Registers a setting generator for the OID it handles; the interface does not state what
     * happens on a duplicate OID.
     */
    fun addPolicySettingGeneratorFactory(oid: String, generator: PolicySettingGeneratorFactory)
}
