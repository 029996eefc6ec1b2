/*
 * Lists reputation verdicts for a blocked process, each mapped by Jackson to its id string, so
 * UNWANTED appears as "potentially_unwanted".
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

enum class BlockedProcessReputation(override val id: String) : DisplayableEntity {
    @JsonProperty("unknown")
    UNKNOWN("unknown"),
    @JsonProperty("clean")
    CLEAN("clean"),
    @JsonProperty("harmful")
    HARMFUL("harmful"),
    @JsonProperty("potentially_unwanted")
    UNWANTED("potentially_unwanted");
}
