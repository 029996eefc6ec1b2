package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

/**
 * Normalises whitespace before writing the string. Because sourceOid follows defaulted parameters,
 * callers must name it.
 */
class SymbolReplacingStringGenerator(
    private val toBeReplaced: Regex = Regex("""\s+"""),
    private val replaceWith: String = " ",
    private val toBeClearedAfterReplace: Regex = Regex("""(?:^\s+|\s+$)"""),
    sourceOid: String,
    targetOid: String = sourceOid
) : StringGenerator(sourceOid, targetOid) {

    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        // With the defaults, "  a\t\n b  " becomes " a b ".
        val replaced = toBeReplaced.replace(value, replaceWith)
        // The second pass then trims that to "a b".
        val cleared = toBeClearedAfterReplace.replace(replaced, "")
        super.writeValue(cleared, json, policyExport)
    }
}

private const val CLEARED_REPLACEMENT = ""
