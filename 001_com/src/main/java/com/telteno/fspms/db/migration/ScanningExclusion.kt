/*
 * Describes one scanning exclusion, an identifier of a given type with a scope, an enabled flag
 * and comments, as a table item that can be read from JSON even when that JSON has extra fields.
 * Identity rests on id alone, which defaults to a fresh random UUID.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.util.ResourceUtils
import java.io.Serializable
import java.util.UUID

@JsonIgnoreProperties(ignoreUnknown = true)
data class ScanningExclusion(
    override var id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = true,
    val type: ExclusionType,
    val identifier: String,
    val scope: ExclusionScope = ExclusionScope.ALL,
    val comments: String = ""
) : CosmosTableItem(), Serializable {
    /**
     * Enabled is shown through a resource string looked up by its boolean value.
     */
    override fun getColumnVisualRepresentations(): List<String> {
        return listOf(
            ResourceUtils.getResourceString("enabled.$enabled"),
            type.displayName,
            identifier,
            scope.displayName,
            comments
        )
    }

    /**
     * The copy keeps the id, so the result still equals the original.
     */
    fun withScope(value: ExclusionScope): ScanningExclusion {
        return copy(scope = value)
    }

    /**
     * Only id is compared, so exclusions with different contents but the same id are equal, and
     * hashCode agrees.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) {
            return false
        }

        other as ScanningExclusion

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
