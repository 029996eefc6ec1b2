/*
 * Formats a Long duration by handing it unchanged to HostField.printInMinutesFormat.
 */
package com.telteno.fspms.api.search

internal object HostFieldCompanionGetSingleDurationValueClosure : (Long) -> String {

    override fun invoke(it: Long): String {
        return HostField.printInMinutesFormat(it)
    }
}
