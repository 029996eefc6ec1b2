/*
 * Parses the status as a Long in the given TimeUnit, converts it to milliseconds and formats it
 * with formatToUTC. For example, SECONDS with "60" passes 60000. Text that is not a number throws.
 */
package com.telteno.fspms.api.search

import com.telteno.common.util.time.formatToUTC
import java.util.concurrent.TimeUnit

internal class HostFieldCompanionGetSingleTimestampValueClosure(private val timeUnit: TimeUnit) : (String) -> String {

    override fun invoke(it: String): String = formatToUTC(timeUnit.toMillis(it.toLong()))
}
