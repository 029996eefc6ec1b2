package com.telteno.psp.service.su

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Software vendor as stored in swup_software_vendors; sorts by name, ignoring case.
 */
data class Vendor(val id: Int, val name: String) : Serializable, Comparable<Vendor> {

    /**
     * Case-insensitive name first, then exact name, then id, so vendors that differ at all never
     * compare as 0, in line with equals. For example "Acme" sorts before "acme".
     */
    override fun compareTo(other: Vendor): Int =
        compareValuesBy(this, other, { it.name.lowercase() }, { it.name }, { it.id })

    /**
     * Keeps UNDEFINED_VENDOR a singleton across Java serialization, since callers compare it by
     * identity.
     */
    private fun readResolve(): Any = if (this == UNDEFINED_VENDOR) UNDEFINED_VENDOR else this

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Returns the shared UNDEFINED_VENDOR for (-1, ""), so values read from JSON keep identity
         * comparisons working.
         */
        @JvmStatic
        @JsonCreator
        fun of(@JsonProperty("id") id: Int, @JsonProperty("name") name: String): Vendor =
            if (id == UNDEFINED_VENDOR.id && name == UNDEFINED_VENDOR.name) UNDEFINED_VENDOR else Vendor(id, name)
    }
}

/**
 * Stands for "any vendor" in exclusion rules; its blank name is never stored.
 */
@JvmField
val UNDEFINED_VENDOR = Vendor(-1, "")
