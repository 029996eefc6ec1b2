/*
 * Chooses, per search data-set type, which fields lead a custom report's columns, and extracts a
 * numeric host id from a search document. getPriorityFields returns fixed lists, and the report
 * builder uses each field's index in that list as its sort key.
 */
@file:JvmName("CustomReportServiceKt")

package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostAuditField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.SearchDocument
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.hostIdLong

/**
 * Prefers HOST_ID over ID, so for a document carrying both, such as an alert, the host's id is
 * used. An id that is not a string starting with "host." yields -1.
 */
fun SearchDocument.getHostId(): Long {
    val id = this[CommonField.HOST_ID] ?: this[CommonField.ID]
    return if (id is String && id.startsWith("host.")) id.hostIdLong else -1L
}

private val hostPriorityFields: List<SearchField> = listOf(HostField.HOST_DISPLAY_NAME, HostField.HOST_OS, HostField.PRODUCT, HostField.LAST_CONNECTION_TIME)

private val alertPriorityFields: List<SearchField> = listOf(AlertField.TIMESTAMP, AlertField.ALERT_SOURCE, AlertField.ALERT_EVENT, AlertField.ALERT_ACTION, AlertField.INFECTION_NAME, HostField.HOST_DISPLAY_NAME)

private val swupPriorityFields: List<SearchField> = listOf(SwupUpdateField.SWUP_CATEGORY, SwupUpdateField.SWUP_PRODUCT_NAME, SwupUpdateField.SWUP_DESCRIPTION_URL, HostField.HOST_DISPLAY_NAME)

private val deletedHostPriorityFields: List<SearchField> = listOf(HostField.HOST_DISPLAY_NAME, HostField.HOST_OS, HostField.PRODUCT, HostAuditField.READABLE_PARENT_PATH, HostAuditField.DELETION_TIME)

/**
 * For "item", the lists are concatenated, so a field listed twice sorts by its first index.
 * HOST_DISPLAY_NAME is at index 5 here, from the alert list, and not at 6 from the host list.
 * Unknown types give no priority fields.
 */
internal fun getPriorityFields(type: String): List<SearchField> = when (type) {
    "host" -> hostPriorityFields
    "alert" -> alertPriorityFields
    "swup_update" -> swupPriorityFields
    "deleted_host" -> deletedHostPriorityFields
    "item" -> alertPriorityFields + hostPriorityFields + swupPriorityFields + deletedHostPriorityFields
    else -> emptyList()
}
