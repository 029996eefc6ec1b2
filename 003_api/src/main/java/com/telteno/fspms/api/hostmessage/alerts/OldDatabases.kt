/*
 * Server alert for an outdated database. The day count since the last update becomes the single
 * message parameter passed to ServerAlertDescriptor, a search field and a JSON field. alertName
 * becomes the alert oid.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

const val VIRUS_DEFINITIONS_OLD_ALERT_NAME = "on_access_scanner.engine.updates.outdated"
const val SWUP_DB_OLD_ALERT_NAME = "software_updater.database.outdated"

@JsonIgnoreProperties(ignoreUnknown = true)
class OldDatabases(
        private val daysFromLastUpdate: Long,
        alertName: String = "")
    : ServerAlertDescriptor(alertOid = alertName, params = listOf(daysFromLastUpdate.toString())) {

    override fun getFields(builder: SolrDocumentBuilder) {
        // String concatenation turns the Long into text, so 12 becomes "12".
        builder.field(AlertField.DAYS_FROM_LAST_UPDATE, "" + daysFromLastUpdate)
    }

    /**
     * Writes only the day count; alertName is not written here.
     */
    override fun writeJson(json: JsonGenerator) {
        json.field("daysFromLastUpdate", daysFromLastUpdate)
    }

}
