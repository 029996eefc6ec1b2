/*
 * String keys for the connector's forwarding configuration values and, below them, its reported
 * forwarding status.
 */
package com.telteno.fspms.connector.cosmos

const val CONNECTOR_FORWARDING_ENABLED = "pmp.siem.enabled"
const val CONNECTOR_FORWARDING_ADDRESS = "pmp.siem.address"
const val CONNECTOR_FORWARDING_FORMAT = "pmp.siem.message_format"
const val CONNECTOR_FORWARDING_PROTOCOL = "pmp.siem.protocol"

/**
 * Status keys use a different prefix from the configuration keys above.
 */
const val CONNECTOR_STATUS_FORWARDING_ENABLED = "pmp.features.forwarding.enabled"
const val CONNECTOR_STATUS_FORWARDING_LAST_TIMESTAMP = "pmp.features.forwarding.last_timestamp"
