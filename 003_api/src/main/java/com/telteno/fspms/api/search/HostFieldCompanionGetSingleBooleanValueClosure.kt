/*
 * Returns "true" only when the raw status is exactly "1", so "01" and " 1" give "false".
 */
package com.telteno.fspms.api.search

internal object HostFieldCompanionGetSingleBooleanValueClosure : (String) -> String {
    override fun invoke(it: String): String = (it == "1").toString()
}
