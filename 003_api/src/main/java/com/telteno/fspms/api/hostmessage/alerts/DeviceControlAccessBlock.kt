/*
 * Carries the details of a blocked device access and feeds them to two consumers: getMessageParams
 * supplies positional message arguments and getFields writes search fields.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
class DeviceControlAccessBlock(
        val deviceName: String?,
        val deviceId: String?,
        val devicePath: String?,
        val processPath: String?,
        val userName: String?,
        val ipAddress: String?) : AlertData {

    /**
     * The array follows constructor order, and null values stay null here, unlike in getFields.
     */
    override fun getMessageParams(): Array<String?> {
        return arrayOf(
                deviceName,
                deviceId,
                devicePath,
                processPath,
                userName,
                ipAddress
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        // Each null becomes an empty string, so all six fields always receive a non-null value.
        builder.field(AlertField.DEVICE_NAME, deviceName ?: "")
        builder.field(AlertField.DEVICE_ID, deviceId ?: "")
        builder.field(AlertField.DEVICE_PATH, devicePath ?: "")
        builder.field(AlertField.PROCESS_PATH, processPath ?: "")
        builder.field(AlertField.USER_NAME, userName ?: "")
        builder.field(AlertField.IP_ADDRESS, ipAddress ?: "")
    }

}
