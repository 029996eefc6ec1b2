/*
 * Builds and parses the "config" attribute: "global" for global config, or "custom_<id>" plus a
 * domain_name entry for one domain's own config.
 */
package com.telteno.fspms.api.feature

const val NO_DOMAIN = -1L
const val CONFIG_ATTRIBUTE = "config"
const val GLOBAL_CONFIG_DESCRIPTION = "global"
val GLOBAL_CONFIG_ATTRIBUTE = mapOf(CONFIG_ATTRIBUTE to GLOBAL_CONFIG_DESCRIPTION)

fun getGlobalConfigAttributes() = GLOBAL_CONFIG_ATTRIBUTE
fun getCustomConfigAttributes(domainId: Long, domainName: String) =
    mapOf(CONFIG_ATTRIBUTE to "custom_$domainId",
            "domain_name" to domainName)

/**
 * Example: "custom_42" gives 42 and "global" gives NO_DOMAIN; text without a number after
 * "custom_" makes toLong throw.
 */
fun getDomainIdFromConfig(attributeValue: String): Long =
    if (attributeValue == GLOBAL_CONFIG_DESCRIPTION) NO_DOMAIN else attributeValue.substringAfter("custom_").toLong()
