package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonValue
import com.telteno.common.util.ResourceUtils.getResourceStringOrDefault
import com.telteno.common.util.ResourceUtils.getResourceStringOrKey

interface SearchField {
    @get:JsonValue
    val trimmedFieldName get() = fieldName.trimType()
    val fieldName: String
    val isSystem get() = fieldName.isSystemFieldName
    val isDiscrete: Boolean
    val isDetailed: Boolean
    val isAlmostUnique: Boolean
    /**
     * Type is read from the name suffix: "_dt" for one date, "_dts" for several.
     */
    val isDateTime get() = fieldName.endsWith("_dt") || fieldName.endsWith("_dts")
    val isLocalizable get() = fieldName.endsWith("_b") || fieldName.endsWith("_s") || fieldName.endsWith("_ss")
    /**
     * Facets need a bounded value set, so detailed or almost-unique fields are excluded even when
     * discrete.
     */
    val supportsFaceting get() = (isDiscrete || isDateTime) && !isDetailed && !isAlmostUnique

    val localizedName: String get() = getResourceStringOrKey("field.${fieldName.trimType()}")

    /**
     * Looks up "fieldName.value" first, then the bare value as a key, then the value itself.
     */
    fun getLocalizedValue(value: String): String =
            if (isLocalizable) getResourceStringOrDefault("$fieldName.$value", getResourceStringOrKey(value))
            else value
}
