package com.telteno.fspms.service.adrules

/**
 * Sent after AD sync, with a count of newly registered hosts.
 */
data class NewHostsRegisteredAfterAdSyncEvent(val count: Int)
