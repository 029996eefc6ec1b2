package com.telteno.fspms.webjetty

/**
 * Request attribute key, plus connector names that other code looks up by these exact strings.
 */
private const val ORIGINAL_PATH_ATTRIBUTE: String = "requestedPath"
private const val LEGACY_WEB_REPORTING_CONNECTOR: String = "legacyWebReportingConnector"
private const val ADMIN_PORT_CONNECTOR: String = "adminPortConnector"
