/*
 * Base for Jackson-mapped entities whose id is set lazily on first read and then kept; subclasses
 * supply the index values and column texts, and unknown JSON properties are ignored.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.lang.Entity
import com.telteno.fspms.api.policy.PolicyTableRow
import java.util.UUID

@JsonIgnoreProperties(ignoreUnknown = true)
abstract class CosmosTableItem : Entity<String> {

    @JsonIgnore
    open fun getIndexValues(): List<String> = emptyList()

    @JsonIgnore
    abstract fun getColumnVisualRepresentations(): List<String?>

    override var id: String = NON_INITIALIZED_ID
        get() {
            // Generate id lazily, only when the getter is invoked.
            if (field == NON_INITIALIZED_ID) {
                // With no index values the id is a random UUID; otherwise it is built from the
                // lowercased values, so values differing only in case share an id.
                field = if (getIndexValues().isEmpty()) {
                    UUID.randomUUID().toString()
                } else {
                    PolicyTableRow.getPolicyRowId(getIndexValues().map { it.lowercase() })
                }
            }
            return field
        }
}
