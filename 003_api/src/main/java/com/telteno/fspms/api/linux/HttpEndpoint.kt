/*
 * Base for table rows that are HTTP endpoints with an address and a port.
 */
package com.telteno.fspms.api.linux

import com.telteno.fspms.api.policy.CosmosTableItem

abstract class HttpEndpoint() : CosmosTableItem() {
    abstract val address: String
    abstract val port: Int
}
