/*
 * Keeps policy settings in step with a Cosmos schema. accept stores the profile id, profile
 * version and outdated age in systemConfig, then passes the HTTP proxy choice to the proxy
 * selector. gatherStatus reports the stored profile values back under the same schema keys they
 * were read from.
 */
package com.telteno.fspms.proxy.management

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.lang.StringUtils
import com.telteno.common.lang.resolveEnumQuietly
import com.telteno.common.sysconf.SystemConfig
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import com.telteno.fspms.hostinterface.extensions.cosmosValue
import com.telteno.fspms.hostinterface.extensions.cosmosValueString
import com.telteno.fspms.proxy.connect.HttpProxySelector
import org.springframework.stereotype.Component

@Component
class PolicyInfo(
    private val systemConfig: SystemConfig,
    private val proxySelector: HttpProxySelector
) : AbstractSmartLifecycle(), CosmosSettingsConsumer, StatusInfo {

    /**
     * At lifecycle start the selector can apply a proxy that is already defined, without waiting
     * for any schema.
     */
    override fun doStart() {
        proxySelector.initHttpProxyIfDefined()
    }

    override fun accept(cosmosSchema: JsonNode) {
        systemConfig.setSetting(
            PmpSetting.CURRENT_PROFILE_ID,
            cosmosSchema.cosmosValueString("common.profile_management.current_profile")
        )

        systemConfig.setSetting(
            PmpSetting.PROFILE_TIMESTAMP,
            cosmosSchema.cosmosValueString("common.profile_management.profile_version")
        )

        systemConfig.setSetting(
            PmpSetting.OUTDATED_AGE,
            cosmosSchema.cosmosValue("pmp.general_settings.db_outdated_age").asInt().toString()
        )

        updateProxySettings(cosmosSchema)
    }

    private fun updateProxySettings(cosmosSchema: JsonNode) {
        val proxyTypeString = cosmosSchema.cosmosValueString("pmp.general_settings.http_proxy.proxy_type")
        // DEFAULT_PROXY is given as the fallback for the type string. An empty user proxy is
        // normalized to null before both are passed to the selector.
        val proxyType = resolveEnumQuietly(proxyTypeString, HttpProxyType::class.java, HttpProxyType.DEFAULT_PROXY)
        val policyBasedProxy = StringUtils.normalizeEmptyToNull(
            cosmosSchema.cosmosValueString("pmp.general_settings.http_proxy.user_proxy")
        )
        proxySelector.updateProxySettings(proxyType, policyBasedProxy)
    }

    override fun gatherStatus(status: MutableMap<String, Any>) {
        systemConfig.getSetting(PmpSetting.CURRENT_PROFILE_ID)?.let {
            status["common.profile_management.current_profile"] = it
        }
        systemConfig.getSetting(PmpSetting.PROFILE_TIMESTAMP)?.let {
            status["common.profile_management.profile_version"] = it
        }
    }

}
