/*
 * Parses the status string with toLong and passes the number to the given formatter. Text that is
 * not a number throws NumberFormatException.
 */
package com.telteno.fspms.api.search

internal class HostFieldCompanionGetSingleDurationValueClosure2(private val formatter: (Long) -> String) : (String) -> String {

    override fun invoke(status: String): String {
        return formatter.invoke(status.toLong())
    }
}
