/*
 * Holds one page of security events and its total count, with derived values for paging.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Extra JSON fields in the response are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SecurityEventsResponse (
    val items: List<SecurityEvent>,
    val totalCount: Long,) {

    /**
     * JsonIgnore keeps this derived value out of serialized output. It throws on an empty page, so
     * check isNotEmpty first.
     */
    @get:JsonIgnore
    val lastTimestamp: Long
        get() = items.map { it.serverTimestamp }.maxOrNull()
            ?: throw IllegalStateException("Trying to calculate last timestamp when no events received")

    @get:JsonIgnore
    val isNotEmpty: Boolean
        get() = items.isNotEmpty()

    /**
     * With totalCount 250 and 100 items, this is true; with totalCount 0, it is false.
     */
    @get:JsonIgnore
    val hasMoreItems: Boolean
        get() = totalCount > 0 && totalCount > items.size
}
