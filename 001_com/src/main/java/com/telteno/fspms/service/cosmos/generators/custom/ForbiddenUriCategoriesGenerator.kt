/*
 * Writes one forbidden URI category object chosen from a single source table. The target OID's
 * last segment names the category.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.linux.ForbiddenUriCategory
import com.telteno.fspms.api.linux.ForbiddenUriCategory.Category
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

/**
 * The set holds one OID per Category value, each ending in that value's id, which writeValue reads
 * back as the text after the last dot.
 */
class ForbiddenUriCategoriesGenerator: SingleSourceGenerator(
        "linux.atlant.forbidden_uri_categories",
        Category.values().map {
            "linux.fsbg.core_settings.scanning_service.forbidden_uri_categories.${it.id}"
        }.toSet()) {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val targetCategory = targetOid.substringAfterLast(".")

        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        val table = policies.getTable(sourceOid)
        // Only the first cell of each row is parsed. If several rows share the name, the last one
        // wins.
        val category = table.mapNotNull { JsonUtils.fromJson(it.value[0], ForbiddenUriCategory::class.java) }.toList().lastOrNull { it.name == targetCategory }
        // When no row matches, nothing is written for this target.
        category?.writeJson(json)
    }
}
