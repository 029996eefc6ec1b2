/*
 * Models one scanning exclusion as an immutable table row whose name is its identifier. Edits go
 * through the with-methods, each of which returns a changed copy. Type and scope show their
 * display names, and the enabled flag is shown as a localized resource string.
 */
package com.telteno.fspms.api.exclusions

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class ScanningExclusion(
    val enabled: Boolean = true,
    val type: ExclusionType,
    val identifier: String,
    val scope: ExclusionScope = ExclusionScope.ALL,
    val comments: String = ""
) : CosmosTableItem(), Serializable {

    override val name: String = identifier
    /**
     * This is a getter, so the list is rebuilt on each access; the enabled flag looks up the key
     * "enabled.true" or "enabled.false".
     */
    override val columnVisualRepresentations: List<String>
        get() = listOf(
            ResourceUtils.getResourceString("enabled.$enabled"),
            type.displayName,
            identifier,
            scope.displayName,
            comments
        )

    /**
     * Each with-method returns a new copy and leaves this instance unchanged.
     */
    fun withEnabled(value: Boolean): ScanningExclusion {
        return copy(enabled = value)
    }

    fun withType(value: ExclusionType): ScanningExclusion{
        return copy(type = value)
    }

    fun withIdentifier(value: String): ScanningExclusion{
        return copy(identifier = value)
    }

    fun withComments(value: String): ScanningExclusion{
        return copy(comments = value)
    }
    fun withScope(value: ExclusionScope): ScanningExclusion{
        return copy(scope = value)
    }

    /**
     * Equality compares only the inherited id, so entries that differ in enabled, type, scope or
     * comments can still be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ScanningExclusion

        if (id != other.id) return false

        return true
    }

    /**
     * This hashes the same id that equals compares, keeping hash-based collections consistent.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Both factories create enabled exclusions; the two-argument one uses scope ALL and leaves
     * comments empty.
     */
    companion object {
        @JvmStatic
        fun newExclusion(type: ExclusionType, identifier: String): ScanningExclusion {
            return ScanningExclusion(enabled = true, type = type, identifier = identifier, scope = ExclusionScope.ALL)
        }

        @JvmStatic
        fun newExclusion(type: ExclusionType, identifier: String, comments: String, scope: ExclusionScope): ScanningExclusion {
            return ScanningExclusion(enabled = true, type = type, identifier = identifier, scope = scope, comments = comments)
        }
    }
}
