/*
 * Lists file operations, each with a fixed id. In JSON, OPEN_READ and OPEN_WRITE use their
 * hyphenated names; the others use Jackson's default enum naming.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

enum class Operation(override val id: String) : DisplayableEntity {
    @JsonProperty("open-read") OPEN_READ("open-read"),
    @JsonProperty("open-write") OPEN_WRITE("open-write"),
    CLOSE("close"),
    RENAME("rename"),
    DELETE("delete"),
}
