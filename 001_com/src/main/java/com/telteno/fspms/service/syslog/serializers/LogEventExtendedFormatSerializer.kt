/*
 * Renders alerts as LEEF 1.0 lines. Each line has a pipe-separated header of format, vendor,
 * product, version and event type, followed by tab-separated key=value attributes built in
 * composeExtension.
 */
package com.telteno.fspms.service.syslog.serializers

private const val FORMAT_AND_VERSION = "LEEF:1.0"

class LogEventExtendedFormatSerializer : AbstractEventFormatSerializer() {


    override fun serialize(
        vendor: String,
        product: String,
        version: String,
        eventType: String,
        timestamp: Long,
        eventMessage: String,
        eventDescription: String,
        severity: Int,
        hostName: String,
        userName: String,
        customProperties: Map<String, String>
    ): String {

        // Vendor, product and version are escaped for the header, while eventType is appended
        // unescaped.
        return FORMAT_AND_VERSION + "|" +
                vendor.escapeFieldValue() + "|" +
                product.escapeFieldValue() + "|" +
                version.escapeFieldValue() + "|" + eventType + "|" +
                composeExtension(
                    timestamp,
                    eventDescription,
                    severity,
                    eventMessage,
                    hostName,
                    userName,
                    customProperties
                )
    }

    private fun composeExtension(
        timestamp: Long,
        eventDescription: String,
        severity: Int,
        eventMessage: String,
        hostName: String,
        userName: String,
        customProperties: Map<String, String>
    ): String {
        // mutableMapOf keeps insertion order, so attributes appear in the order they are added; a
        // custom property that reuses a fixed key such as sev replaces its value but keeps its
        // place.
        val keyValueMap = mutableMapOf<String, String>()
        keyValueMap["eventDescription"] = eventDescription;
        keyValueMap["sev"] = severity.toString()
        keyValueMap["message"] = eventMessage
        keyValueMap["devTime"] = timestamp.toString()
        keyValueMap["hostName"] = hostName

        // A blank name leaves usrName out instead of writing an empty attribute.
        if (userName.isNotBlank()) {
            keyValueMap["usrName"] = userName
        }

        customProperties.forEach { (name, value) -> keyValueMap[name] = value }

        return composeExtensionString(keyValueMap, "\t")
    }
}
