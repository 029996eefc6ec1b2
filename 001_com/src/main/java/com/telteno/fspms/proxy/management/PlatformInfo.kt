/*
 * Fills a status map with platform details read from injected ItemValue sources and from a locally
 * created IsServerValue. The architecture source is wrapped at construction, so its raw machine
 * name is reported as an Architecture id string.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspm.platform.Architecture
import com.telteno.fspms.statistics.collector.IsServerValue
import com.telteno.fspms.statistics.collector.ItemValue
import org.springframework.stereotype.Component

@Component
class PlatformInfo(
    private val platformIdValue: ItemValue,
    private val platformVersionValue: ItemValue,
    private val platformTypeValue: ItemValue,
    private val platformTypeExtendedValue: ItemValue,
    private val platformServicePackValue: ItemValue,
    platformArchitectureValue: ItemValue,
    private val platformDistroValue: ItemValue
) : StatusInfo {

    private val platformArchitectureValue = translateToFsmaCodes(platformArchitectureValue)

    private val isServerValue = IsServerValue()

    /**
     * Matching ignores case, so "amd64" or "x86_64" becomes the X64 id. Any other name, including
     * a null value, falls to the else branch and becomes the X86 id.
     */
    private fun translateToFsmaCodes(platformArchitectureValue: ItemValue): ItemValue {
        return ItemValue {
            platformArchitectureValue.value.let {
                when {
                    it.equals("amd64", true) -> Architecture.X64.idString
                    it.equals("x86_64", true) -> Architecture.X64.idString
                    else -> Architecture.X86.idString
                }
            }
        }
    }

    /**
     * Keys whose source is null are left out rather than stored as null. Id, type, extended type
     * and architecture go through toInt, which throws on non-numeric text. toBoolean gives true
     * only for "true", ignoring case.
     */
    override fun gatherStatus(status: MutableMap<String, Any>) {
        platformIdValue.value?.let { status["platform.platform"] = it.toInt() }
        platformVersionValue.value?.let { status["platform.version"] = it }
        platformTypeValue.value?.let { status["platform.type"] = it.toInt() }
        platformTypeExtendedValue.value?.let { status["platform.type_extended"] = it.toInt() }
        platformServicePackValue.value?.let { status["platform.service_pack_version"] = it }
        platformArchitectureValue.value?.let { status["platform.architecture"] = it.toInt() }
        isServerValue.value?.let { status["platform.server_product"] = it.toBoolean() }
        platformDistroValue.value?.let { status["platform.distro_name"] = it }
    }
}
