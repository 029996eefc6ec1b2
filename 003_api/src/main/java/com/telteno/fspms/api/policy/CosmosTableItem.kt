package com.telteno.fspms.api.policy

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.lang.Entity
import java.util.UUID

const val NON_INITIALIZED_ID = "non-initialized id"

/**
 * Base class for items of policy tables, e.g. device control allowed executables.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract class CosmosTableItem : Entity<String>, Comparable<CosmosTableItem> {

    /**
     * Returns values of attributes that form up the index of this item
     */
    @get:JsonIgnore
    open val indexValues: List<String> = emptyList()

    /**
     * Returns name of the item that is suitable to user
     */
    abstract val name: String

    @get:JsonIgnore
    abstract val columnVisualRepresentations: List<String?>

    /**
     * Computed lazily on first read, so indexValues must be ready before id is read.
     */
    override var id = NON_INITIALIZED_ID
        get() {
            if (field == NON_INITIALIZED_ID) {
                // With no index values the id is a random UUID, so such items differ on every
                // instance; otherwise index values are lowercased, so ids ignore case.
                field = when (indexValues.isEmpty()) {
                    true -> UUID.randomUUID().toString()
                    false -> PolicyTableRow.getPolicyRowId(indexValues.map { it.lowercase() })
                }
            }

            return field
        }

    /**
     * Orders by name only, so items with equal names compare as equal.
     */
    override fun compareTo(other: CosmosTableItem) = name.compareTo(other.name)
}
