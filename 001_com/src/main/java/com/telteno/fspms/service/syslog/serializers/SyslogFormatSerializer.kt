/*
 * Renders an alert as its description followed by one bracketed block of quoted key="value" pairs.
 * Attributes from alertAttributes come first, then custom properties, then the message, all in
 * insertion order.
 */
package com.telteno.fspms.service.syslog.serializers

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.alert.AlertMessage
import com.telteno.fspms.service.syslog.AlertSerializer

open class SyslogFormatSerializer : AlertSerializer {
    override fun serialize(alert: AlertMessage): String {
        val (message, description) = alert.getAlertInfo(ResourceUtils.getResourceLocale())

        // join all attributes into one bracketed block
        val alertBody = LinkedHashMap<String, String>()
            .apply {
                putAll(alertAttributes(alert))
                // Custom properties override attributes with the same name, and the later put of
                // message replaces any custom message value.
                putAll(alert.customProperties)
            }
            .apply {
                put("message", message)
            }
            .entries
            .joinToString(" ", "[alertMeta@0 ", "]") { e ->
                "${e.key}=\"${e.value}\""
            }

        // Example: Disk full [alertMeta@0 oid="7" shost="srv1" uid="h1" message="m"].
        return "$description $alertBody"
    }

    /**
     * Open so subclasses can change the attributes; suser is added only for a non-blank username.
     */
    open fun alertAttributes(alert: AlertMessage): LinkedHashMap<String, String> =
        LinkedHashMap<String, String>().apply {

            put("oid", alert.oid)
            put("shost", alert.alertSource.hostName)
            put("uid", alert.alertSource.hostIdentity)

            val username = alert.username
            if (!username.isNullOrBlank()) {
                put("suser", username)
            }
        }
}
