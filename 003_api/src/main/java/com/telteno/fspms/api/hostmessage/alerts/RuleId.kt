/*
 * Identifies a rule read from JSON, with an optional name and profile id and version. ruleId is
 * marked required and is non-null; unknown properties are ignored.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class RuleId(
    @JsonProperty("ruleId", required = true) val ruleId: String,
    @JsonProperty("ruleName") val ruleName: String?,
    @JsonProperty("profileId") val profileId: String?,
    @JsonProperty("profileVersion") val profileVersion: String?
)
