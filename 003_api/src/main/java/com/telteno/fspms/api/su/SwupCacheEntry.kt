/*
 * Holds one cached resource's id, location, modification time and manual-caching flag.
 */
package com.telteno.fspms.api.su

import java.net.URI

data class SwupCacheEntry (
    val resourceId: String,
    val uri: URI,
    val lastModified: Long,
    val isManuallyCached: Boolean
)
