/*
 * Singleton search field that is serializable, prints as its field name, and reports itself as
 * discrete, detailed and almost unique.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

object UnknownField : SearchField, Serializable {
    override val fieldName = "unknown"

    override val isDiscrete = true

    override val isDetailed = true

    override val isAlmostUnique = true

    override fun toString(): String {
        return fieldName
    }
}
