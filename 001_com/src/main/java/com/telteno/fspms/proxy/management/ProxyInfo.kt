/*
 * Adds fixed proxy identity fields to the status map: the product version string, the
 * reverse-proxy flag, the product id and a full-status marker.
 */
package com.telteno.fspms.proxy.management

import com.telteno.commons.java.util.version.FscVersion
import com.telteno.fspms.ProxyInstanceChecker
import com.telteno.fspms.oneclient.service.dis.ProductEditionWithComponents
import com.telteno.fspms.service.status.ComputableStatusHelper
import org.springframework.stereotype.Component

@Component
class ProxyInfo(private val productVersion: FscVersion) : StatusInfo {
    override fun gatherStatus(status: MutableMap<String, Any>) {
        status["status.windows.products.compsec"] = productVersion.toString()
        status["pmp.reverse_mode"] = ProxyInstanceChecker.isReverseProxy()
        status["windows.secl.subscriptions.product_id"] = ProductEditionWithComponents.POLICY_MANAGER_PROXY.id
        status["windows.secl.subscriptions.product_id"] = ProductEditionWithComponents.POLICY_MANAGER_PROXY.id
        status["status.full_status"] = true

        // Every key of ACTIVATED_TO_PRODUCT_VERSION is reported as false, overwriting any value
        // the map already holds under that key.
        for (key in ComputableStatusHelper.ACTIVATED_TO_PRODUCT_VERSION.keys) {
            status[key] = false
        }
    }
}
