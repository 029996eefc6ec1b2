/*
 * Records a manually cached software update by digest and URL. The second constructor copies an
 * existing entry and attaches its SoftwareUpdate.
 */
package com.telteno.fspms.api.su

import com.telteno.psp.service.su.SoftwareUpdate
import java.io.Serializable

data class SwupManualCacheEntry(
    val softwareUpdateDigest: String,
    val url: String,
    val resourceId: String?,
    val softwareUpdate: SoftwareUpdate? = null
) : Serializable {

    constructor(softwareUpdateDigest: String, url: String, resourceId: String? = null) : this(
        softwareUpdateDigest,
        url,
        resourceId,
        null
    )

    constructor(entry: SwupManualCacheEntry, softwareUpdate: SoftwareUpdate) : this(
        entry.softwareUpdateDigest,
        entry.url,
        entry.resourceId,
        softwareUpdate
    )

    /**
     * Computed once at construction, so the value is true exactly when the entry carries a
     * resourceId.
     */
    val inCache: Boolean = (resourceId != null)
}
