/*
 * Lists the rarity levels of a blocked process, each read and written by Jackson as its lowercase
 * id string.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

enum class BlockedProcessRarity(override val id: String) : DisplayableEntity {
    @JsonProperty("unknown")
    UNKNOWN("unknown"),
    @JsonProperty("rare")
    RARE("rare"),
    @JsonProperty("common")
    COMMON("common");
}
