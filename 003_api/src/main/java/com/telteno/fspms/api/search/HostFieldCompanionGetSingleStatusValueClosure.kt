/*
 * Identity mapping: the raw status string is returned unchanged.
 */
package com.telteno.fspms.api.search

internal object HostFieldCompanionGetSingleStatusValueClosure : (String) -> String {
    override fun invoke(it: String): String {
        return it
    }
}
