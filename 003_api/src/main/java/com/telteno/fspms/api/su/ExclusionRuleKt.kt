/*
 * Rebuilds an ExclusionRule from the "KEY=value;KEY=value" form. Null or blank input gives a rule
 * with no criteria, which isValid reports as invalid. Keys are matched case-sensitively. Unknown
 * keys are ignored.
 */
@file:JvmName("ExclusionRuleKt")

package com.telteno.fspms.api.su

import com.telteno.psp.service.su.UNDEFINED_VENDOR
import com.telteno.psp.service.su.Vendor
import org.apache.commons.lang3.StringUtils

fun deserializeRule(rule: String?, vendors: List<Vendor>): ExclusionRule {
    if (rule == null || StringUtils.isBlank(rule)) return ExclusionRule(null, null, UNDEFINED_VENDOR)

    val ruleAttributes = ruleAsMap(rule)

    // The vendor is looked up by exact name in the supplied list. A missing or unknown name falls
    // back to UNDEFINED_VENDOR.
    return ExclusionRule(
        productName = ruleAttributes[PRODUCT_KEY],
        bulletinId = ruleAttributes[BULLETIN_KEY],
        vendor = vendors.firstOrNull { it.name == ruleAttributes[VENDOR_KEY] } ?: UNDEFINED_VENDOR
    )
}

// Parses "KEY=value;KEY=value" pairs; entries not of the form key=value are skipped
private fun ruleAsMap(rule: String): Map<String, String> {
    val map = HashMap<String, String>()
    val attributesList = rule.split(semicolon)
    attributesList.forEach { attributeEncoded ->
        val keyAndValue = attributeEncoded.split(equalSign)
        // A value containing "=" splits into more than two parts, so "PRODUCT=a=b" is dropped.
        if (keyAndValue.size == 2) {
            val key = keyAndValue[0].trim()
            val value = keyAndValue[1].trim()
            // If a key repeats, the later value overwrites the earlier one.
            map[key] = value
        }
    }
    return map
}

private const val PRODUCT_KEY = "PRODUCT"
private const val BULLETIN_KEY = "BULLETIN"
private const val VENDOR_KEY = "VENDOR"

private val semicolon = Regex(";")

private val equalSign = Regex("=")
