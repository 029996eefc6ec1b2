/*
 * Names the system configuration keys under which the proxy keeps its management state. Every
 * entry uses the fspmp. prefix except OUTDATED_AGE, which uses virusdb.
 */
package com.telteno.fspms.proxy.management

import com.telteno.common.sysconf.Setting

enum class PmpSetting(override val settingName: String) : Setting {
    HOST_IDENTITY("fspmp.hostIdentity"),

    COSMOS_ETAG("fspmp.cosmosETag"),

    CURRENT_PROFILE_ID("fspmp.policyCounter"),

    PROFILE_TIMESTAMP("fspmp.policyUpdateTime"),

    POLLING_INTERVAL("fspmp.pollingInterval"),

    USE_DEFAULT_PROXY("fspmp.useDefaultHttpProxy"),

    HTTP_PROXY("fspmp.httpProxy"),

    OUTDATED_AGE("virusdb.outdatedAge")
}
