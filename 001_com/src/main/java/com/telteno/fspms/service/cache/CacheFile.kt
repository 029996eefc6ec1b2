/*
 * Pairs a cached file with its optional timestamp and manual-link flag.
 */
package com.telteno.fspms.service.cache

import java.io.File

data class CacheFile
    @JvmOverloads
    constructor(
        val file: File,
        val lastModified: Long?,
        val linkedManually: Boolean = false
    )
