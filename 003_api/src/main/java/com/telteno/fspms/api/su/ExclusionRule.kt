/*
 * Describes a rule that excludes software updates by product name, bulletin id and vendor, where
 * each unset criterion acts as a wildcard. A rule counts as valid only when at least one criterion
 * is set. isMatchingSoftwareUpdate rejects invalid rules and then checks each set criterion.
 * serializeRule writes the set criteria as KEY=value pairs joined with ";", which deserializeRule
 * parses back.
 */
package com.telteno.fspms.api.su

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.lang.ObjectUtils
import com.telteno.common.lang.StringUtils.composeSeparatedString
import com.telteno.common.lang.StringUtils.equalIgnoreCase
import com.telteno.common.lang.StringUtils.normalizeNullToEmpty
import com.telteno.psp.service.su.SoftwareUpdate
import com.telteno.psp.service.su.UNDEFINED_VENDOR
import com.telteno.psp.service.su.Vendor
import java.io.Serializable
import java.util.Locale
import org.apache.commons.lang3.StringUtils

@JsonIgnoreProperties(ignoreUnknown = true)
data class ExclusionRule(val productName: String?, val bulletinId: String?, val vendor: Vendor) : Serializable {
   /**
    * A blank productName, including whitespace only, yields "" rather than the blank text.
    */
   val softwareName: String
      get() {
         return when {
            StringUtils.isBlank(productName) -> {
               ""
            }
            else -> productName ?: ""
         }
      }

    fun isValid(): Boolean {
        // The vendor is compared by reference against UNDEFINED_VENDOR here.
        return (!StringUtils.isBlank(productName) || !StringUtils.isBlank(bulletinId) || vendor !== UNDEFINED_VENDOR)
    }

    fun isMatchingSoftwareUpdate(softwareUpdate: SoftwareUpdate): Boolean {
        if (!isValid()) {
            return false
        } else if (!StringUtils.isBlank(productName) && !productNameMatches(softwareUpdate.productName, this.productName)) {
            return false
        } else {
            // A null bulletinId matches any bulletin, and UNDEFINED_VENDOR matches any vendor.
            // Otherwise the vendor is compared by name, ignoring case.
            return (this.bulletinId == null || equalIgnoreCase(softwareUpdate.bulletinId, this.bulletinId))
                    && (this.vendor == UNDEFINED_VENDOR || equalIgnoreCase(softwareUpdate.vendorName, vendor.name))
        }
    }

    // Case-insensitive check whether the actual product name contains the chosen pattern
    private fun productNameMatches(actual: String, chosen: String?): Boolean {
        return normalizeNullToEmpty(actual).toLowerCase(Locale.ROOT)
            .contains(normalizeNullToEmpty(chosen).toLowerCase(Locale.ROOT))
    }

    fun serializeRule(): String? {
        val rules = mutableListOf<String>()
        if (!StringUtils.isBlank(productName)) {
            rules += ("PRODUCT=$productName")
        }
        if (!StringUtils.isBlank(bulletinId)) {
            rules += ("BULLETIN=$bulletinId")
        }
        if (vendor != UNDEFINED_VENDOR) {
            rules += ("VENDOR=${vendor.name}")
        }
        // Returns null when no criterion is set. A rule with only a vendor gives "VENDOR=<name>".
        return if (rules.isEmpty()) null else composeSeparatedString(rules, ";")
    }

    override fun toString(): String {
        return ObjectUtils.reflectionToString(this)
    }
}
