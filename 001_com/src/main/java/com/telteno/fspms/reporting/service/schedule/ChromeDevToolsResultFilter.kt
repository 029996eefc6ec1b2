package com.telteno.fspms.reporting.service.schedule

class ChromeDevToolsResultFilter(private val safeParser: (String, Array<String>) -> String?) {
    /**
     * Array keys compare by identity, so every put adds a new entry even for an equal path.
     */
    val conditions = mutableMapOf<Array<String>, Any>()

    /** @return filters the conditions and return `true` if a condition has been met (and removed from the list) */
    fun matched(result: String) = conditions.entries.removeIf { safeParser(result, it.key) == it.value.toString() }
}
