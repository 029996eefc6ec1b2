/*
 * Turns an alert message into a set of header and extension values and passes them to a
 * format-specific subclass. The public serialize reads vendor, product, version, text and host
 * from the alert and converts severity to a number. It then calls the abstract overload.
 * Subclasses build their output with the escaping helpers and composeExtensionString.
 */
package com.telteno.fspms.service.syslog.serializers

import com.telteno.common.lang.StringUtils
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.service.syslog.AlertSerializer

/**
 * Numeric severity scale for event formats; a severity missing here makes requireNotNull in
 * serialize throw IllegalArgumentException.
 */
private val SEVERITY_TO_INDEX = mapOf(
    Severity.SECURITY_ALERT to 10,
    Severity.FATAL_ERROR to 8,
    Severity.ERROR to 6,
    Severity.WARNING to 4,
    Severity.INFO to 1
)

const val INFECTION_OBJECT_PATH = "infectedObject"
const val INFECTION_NAME = "malwareName"
const val INFECTION_ACTION = "action"
const val DOMAIN_TREE_PATH = "domainTreePath"
const val ACCOUNT = "accountName"


/**
 * Backslashes are doubled before pipes are escaped, so the backslash added before a pipe is not
 * doubled again: a|b\c becomes a\|b\\c.
 */
fun String.escapeFieldValue() = StringUtils.convertToSingleLine(this.escapeBackslash().replace("|", "\\|"))

fun String.toExtensionValue() = this.escapeBackslash().replace("=", "\\=")

fun String.escapeBackslash() = replace("\\", "\\\\")

abstract class AbstractEventFormatSerializer : AlertSerializer {

    override fun serialize(alert: AlertMessage): String {
        val alertSource = alert.alertSource
        val alertInfo = alert.getAlertInfo(ResourceUtils.getResourceLocale())
        return serialize(
            alertSource.company,
            alertSource.product,
            alertSource.version,
            alert.identifier,
            alert.time,
            alertInfo.message,
            alertInfo.description,
            requireNotNull(SEVERITY_TO_INDEX[alert.severity]), // Alert Severity values exhaustive mapped to Int
            alertSource.hostName,
            alert.username ?: "",
            alert.customProperties ?: emptyMap())
    }

    protected abstract fun serialize(
        vendor: String,
        product: String,
        version : String,
        eventType: String,
        timestamp: Long,
        eventMessage: String,
        eventDescription: String,
        severity: Int,
        hostName: String,
        userName: String,
        customProperties: Map<String, String>
    ): String

    // Only values are escaped and keys pass as given, so key k with value a=b gives k=a\=b.
    protected fun composeExtensionString(keyValueMap: Map<String, String>, separator: String): String {
        return keyValueMap.map { it.key + "=" + it.value.toExtensionValue() } .joinToString (separator)
    }
}
