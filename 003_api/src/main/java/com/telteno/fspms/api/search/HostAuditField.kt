/*
 * Enumerates host-audit search fields, each tied to its stored field name and treated as discrete
 * unless an entry says otherwise.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonValue

enum class HostAuditField(
    override val fieldName: String,
    override val isDiscrete: Boolean = true,
    override val isDetailed: Boolean = false,
    override val isAlmostUnique: Boolean = false,
) : SearchField {
    READABLE_PARENT_PATH("readable_parent_path_s"),
    /**
     * Both time fields turn off the discrete default, while their detail and uniqueness flags stay
     * false.
     */
    FIRST_SEEN_TIME("first_seen_time_dt", isDiscrete = false),
    DELETION_TIME("deletion_time_dt", isDiscrete = false);

    // Serialized as the trimmed field name.
    @get:JsonValue
    override val trimmedFieldName: String
        get() = super.trimmedFieldName

    /**
     * Text output uses the full stored field name rather than the trimmed form.
     */
    override fun toString() = fieldName
}
