/*
 * Defines document type names and builds or parses ids shaped as type, dot, suffix; the builders
 * prepend that prefix, and the Long readers remove it and parse the rest.
 */
package com.telteno.fspms.api.search

const val ALERT_TYPE = "alert"
const val HOST_TYPE = "host"
const val SWUP_UPDATE_TYPE = "swup_update"
const val DELETED_HOST_TYPE = "deleted_host"
const val ITEM_TYPE = "item"
const val ALERT_SCHEMA = "alert.schema"
const val HOST_SCHEMA = "host.schema"
const val SWUP_UPDATE_SCHEMA = "swup_update.schema"
const val HOST_AUDIT_SCHEMA = "host_audit.schema"
const val SCHEMA_BODY = "body_s"
const val NOT_COUNTED = -1L

/**
 * Takes the text before the first dot, or the whole string if there is no dot, so "alert.42".type
 * is "alert".
 */
val String.type: String get() = this.substringBefore('.')

fun alertId(id: Long) = "$ALERT_TYPE.$id"
val String.alertIdLong: Long get() = idLong(this, "$ALERT_TYPE.")

val alertIdRegex = "$ALERT_TYPE\\.\\d+".toRegex()

fun hostId(id: Long) = "$HOST_TYPE.$id"
val String.hostIdLong: Long get() = idLong(this, "$HOST_TYPE.")

val hostIdRegex = "$HOST_TYPE\\.\\d+".toRegex()

fun swupUpdateId(id: String) = "$SWUP_UPDATE_TYPE.$id"
/**
 * Host 7 and update 3 give "swup_update.7_3".
 */
fun swupUpdateDocumentId(hostId: Long, softwareUpdateId: Int) = swupUpdateId("${hostId}_$softwareUpdateId")

/**
 * Throws NumberFormatException when the remainder is not numeric, including when the prefix is
 * missing, because removePrefix then leaves the string unchanged.
 */
private fun idLong(value: String, prefix: String): Long = value.removePrefix(prefix).toLong()

fun deletedHostIdentity(hostIdentity: String) = "$DELETED_HOST_TYPE.$hostIdentity"
val String.hostIdentity: String get() = removePrefix("$DELETED_HOST_TYPE.")
fun deletedHostId(id: Long) = "$DELETED_HOST_TYPE.$id"
