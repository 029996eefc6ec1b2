/*
 * Turns the domain policy table of content categories into one boolean entry per category in the
 * cosmos output. targetOids is built lazily from the cosmos schema: each property listed under
 * allowed_categories becomes one target oid. For each target oid, writeValue turns the oid's last
 * segment back into a category name and finds the table row with that name. It writes false only
 * when that row's enabled column is "1", and writes nothing otherwise.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.oneclient.service.CosmosSchemaResourceLoader
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator
import org.springframework.beans.factory.BeanFactory

class AllowedCategoriesGenerator(private val beanFactory: BeanFactory) : SingleSourceGenerator("1.3.6.1.4.1.2213.61.1.10.5.110.22", emptySet()) {

    /**
     * target oids for every allowed category listed in the cosmos schema
     */
    override val targetOids: Set<String> by lazy {
        // Being inside lazy, the bean lookup and the schema parse happen on first access, not when
        // the generator is constructed.
        val objectMapper = JsonUtils.objectMapper()
        val resources = beanFactory.getBean(CosmosSchemaResourceLoader::class.java)
        val jsonNode = objectMapper.readTree(resources.safeCosmos)
        // If this path is absent, the missing node has no fields and the set comes out empty.
        jsonNode.at("/data/eff_schema/common/properties/content/properties/allowed_categories/properties")
                .fields()
            .asSequence()
                .map { "common.content.allowed_categories.${it.key}"}
                .toSet()
    }

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {

        // With no rows for this table, nothing is written for the target.
        val categoryTable =
                policyExport.getDomainPolicies().getTableRows("1.3.6.1.4.1.2213.61.1.10.5.110.22") ?: return

        // common.content.allowed_categories.Some_Category -> Some Category
        val category: String = targetOid.substringAfterLast('.').replace('_', ' ')

        // filtering categories
        val cat = categoryTable.values.firstOrNull {
            // Rows are matched by exact, case-sensitive name, and only the first matching row
            // counts.
            it[CATEGORY_NAME_INDEX] == category
        } ?: return

        // if it's not allowed
        if (cat[ENABLED_INDEX] == "1") {
            json.writeBoolean(false)
        }// else write nothing

    }

    companion object {
        /**
         * Column positions within each table row.
         */
        private const val CATEGORY_NAME_INDEX = 0
        private const val ENABLED_INDEX = 1
    }
}
