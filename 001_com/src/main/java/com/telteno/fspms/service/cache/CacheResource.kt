package com.telteno.fspms.service.cache

/**
 * @param lastModified -- Last Modified timestamp, if exists.
 * @param linkedManually -- Flag to indicate if [resourceId] was manually linked to some existing file.
 */
data class CacheResource
    /**
     * Lets Java callers omit linkedManually, which then defaults to false.
     */
    @JvmOverloads
    constructor(
        val resourceId: String,
        val lastModified: Long?,
        val linkedManually: Boolean = false
    )
