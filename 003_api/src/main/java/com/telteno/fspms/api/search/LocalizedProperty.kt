package com.telteno.fspms.api.search

/**
 * A configuration for localization [name] and a value [value].
 */
data class LocalizedProperty(val name: String, val value: Any?)
