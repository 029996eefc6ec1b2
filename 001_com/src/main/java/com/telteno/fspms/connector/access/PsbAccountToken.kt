/*
 * Holds the login result and builds the account's URL path segment.
 */
package com.telteno.fspms.connector.access

data class PsbAccountToken(val accountUuid: String, val token: String, val accountType: PsbAccountType) {

    val accountUrlSection: String
        get() {
            // Only COMPANY maps to "companies/"; SOP and SEP both map to "partners/".
            return if (accountType == PsbAccountType.COMPANY) "companies/$accountUuid" else "partners/$accountUuid"
        }
}
