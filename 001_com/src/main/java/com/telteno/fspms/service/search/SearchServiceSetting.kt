/*
 * Keys for three stored search settings, a last indexed alert id and two log positions, each bound
 * to its setting name.
 */
package com.telteno.fspms.service.search

import com.telteno.common.sysconf.Setting

enum class SearchServiceSetting(override val settingName: String) : Setting {
    LAST_INDEXED_ALERT_ID("fspms.search.lastIndexedAlertId"),
    HOST_SOFTWARE_UPDATES_LOG_POSITION("fspms.search.softwareUpdatesLog.position"),
    HOST_AUDIT_ENTRIES_LOG_POSITION("fspms.search.hostAuditLog.position"),
}
