/*
 * Extension properties on Host read raw status strings by OID and turn them into the string values
 * defined here. operatingSystemValue returns null when there is no value, firewallStatus returns
 * "true" or "false", and softwareUpdaterStatus picks one of the swup keys. hasLatestPolicy
 * compares a stored counter with a reported one. getRdrErrorVisualRepresentation maps error codes
 * to resource keys under "rdr.error.".
 */
package com.telteno.fspms.api.search

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.installation.Product
import com.telteno.fspms.api.mib.ComponentOid

/**
 * Holds the fullCode of every product component OID, computed once when this file's top-level
 * values are first used.
 */
internal val PRODUCT_VERSION_OIDS = Product.getProductComponentOids().map { it.fullCode }
const val HOST_CONNECTED_FAKE_STATUS = "host.connection_status"

const val TRUE = "true"
const val FALSE = "false"
const val DISABLED_BY_GPO = "disabledByGpo"

const val DISCONNECTED = "disconnected"
const val CONNECTED = "connected"

private const val LATEST = "latestPolicy"
private const val NOT_LATEST = "notLatestPolicy"

const val UPDATES_NOT_INSTALLED = "swup.notInstalled"
const val NOT_SCANNED_YET = "swup.notScannedYet"
const val CRITICAL_UPDATES_MISSING = "swup.criticalUpdatesMissing"
const val IMPORTANT_UPDATES_MISSING = "swup.importantUpdatesMissing"
const val ALL_UPDATES_INSTALLED = "swup.allImportantUpdatesInstalled"

val Host.operatingSystemValue: String?
    get() {
        return when {
            // An id of 0 yields null, so HostFieldClosure6 gives no value instead of a string.
            operatingSystem.id == 0 -> null
            else -> operatingSystem.toString()
        }
    }

val Host.firewallStatus: String
    get() {
        // Only an exact "1" counts as enabled; null, blank or any other text gives FALSE.
        return when (getStatusInfo("1.3.6.1.4.1.2213.25.2.10.20")) {
            "1" -> TRUE
            else -> FALSE
        }
    }

val Host.softwareUpdaterStatus: String
    get() = with(getStatusInfo(ComponentOid.FSSWUP_VERSION.fullCode)) {
        // The first matching branch wins. Example: the version is set, the first OID reads "1",
        // the scan OID reads "3", critical reads "0" and important reads "2", so the result is
        // IMPORTANT_UPDATES_MISSING.
        when {
            this == null || isBlank() -> UPDATES_NOT_INSTALLED
            isBlankOrZero("1.3.6.1.4.1.2213.59.2.10") -> FALSE
            isBlankOrZero("1.3.6.1.4.1.2213.59.2.20.10") -> NOT_SCANNED_YET
            !isBlankOrZero("1.3.6.1.4.1.2213.59.2.20.30") -> CRITICAL_UPDATES_MISSING
            !isBlankOrZero("1.3.6.1.4.1.2213.59.2.20.40") -> IMPORTANT_UPDATES_MISSING
            else -> ALL_UPDATES_INSTALLED
        }
    }

internal val Host.hasLatestPolicy: Boolean
    get() {
        // If policyCounter is null the result is false, even when the reported value is also null.
        return policyCounter != null
                && policyCounter == getStatusInfo("1.3.6.1.4.1.2213.11.2.14.5")
    }

/**
 * Treats null, blank and "0" the same way.
 */
private fun Host.isBlankOrZero(oid: String): Boolean = getStatusInfo(oid).let { it == null || it.isBlank() || it == "0" }


fun getRdrErrorVisualRepresentation(errorCode: String): String {
    // "140305" and "140402" both map to the same key.
    val errorKey = when (errorCode) {
        "0" -> "success"
        "140301" -> "subscriptionExpired"
        "140303" -> "notEnoughSeats"
        "140305" -> "invalidSubscription"
        "140401" -> "subscriptionNotFound"
        "140402" -> "invalidSubscription"
        else -> ResourceUtils.getResourceString("rdr.error.unknown", errorCode)
    }
    return ResourceUtils.getResourceStringOrKey("rdr.error.$errorKey")
}
