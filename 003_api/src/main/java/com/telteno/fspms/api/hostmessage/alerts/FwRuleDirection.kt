package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

/**
 * Direction of the firewall rule that triggered a block; each id is also its JSON name.
 */
enum class FwRuleDirection(override val id: String) : DisplayableEntity {
    @JsonProperty("in") INBOUND("in"),
    @JsonProperty("out") OUTBOUND("out"),
    @JsonProperty("both") BOTH("both");
}
