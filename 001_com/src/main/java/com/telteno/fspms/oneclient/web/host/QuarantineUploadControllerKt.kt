/*
 * Default upper bound for a quarantine object archive, 104857600 bytes.
 */
package com.telteno.fspms.oneclient.web.host

const val DEFAULT_MAX_OBJECT_ARCHIVE_SIZE = 100 * 1024 * 1024 // 100MiB
