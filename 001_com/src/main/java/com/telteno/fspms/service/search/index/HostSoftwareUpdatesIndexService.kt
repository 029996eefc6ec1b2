package com.telteno.fspms.service.search.index

import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SwupUpdateField

/**
 * Status and timing fields for a host's software update, grouped so they can be requested or
 * handled as one set.
 */
val SWUP_STATUS_FIELDS: Array<SearchField> = arrayOf(
    SwupUpdateField.SWUP_STATUS,
    SwupUpdateField.SWUP_HOST_DISCOVERY_TIME,
    SwupUpdateField.SWUP_HOST_INSTALL_TIME,
    SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME,
    SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_INSTALL_TIME,
    SwupUpdateField.SWUP_INSTALLATION_RESULT
)
