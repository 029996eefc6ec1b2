package com.telteno.fspms.api.search

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.domain.Host

/**
 * Products are checked in PRODUCT_VERSION_OIDS order; one with a blank resource name is skipped.
 * Null when none match.
 */
internal object HostFieldClosure20 : (Host) -> List<String>? {

    // Product name and version of the first named product the host reports a version for
    override fun invoke(host: Host): List<String>? = PRODUCT_VERSION_OIDS
            .map { productVersionOid ->
                ResourceUtils.getOptionalResourceString(SearchField::class.java, "$productVersionOid.name") to
                        host.getStatusInfo(productVersionOid)
            }
            .firstOrNull { it.first.isNotBlank() && it.second != null }
            ?.let { listOf("${it.first} ${it.second}") }

}
