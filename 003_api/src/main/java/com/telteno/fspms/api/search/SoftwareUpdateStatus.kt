/*
 * Software update states with string keys; MISSING_SECOND_TIME reuses the key of MISSING.
 */
package com.telteno.fspms.api.search

enum class SoftwareUpdateStatus(val key: String) {
    MISSING("missing"),
    MISSING_SECOND_TIME(MISSING.key),
    INSTALLED("installed"),
    NOT_REPORTED_ANYMORE("not_reported_anymore");
}
