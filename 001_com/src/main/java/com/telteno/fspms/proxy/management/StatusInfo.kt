/*
 * Contract for beans that add their own entries to the shared status map.
 */
package com.telteno.fspms.proxy.management

interface StatusInfo {
    fun gatherStatus(status: MutableMap<String, Any>)
}
