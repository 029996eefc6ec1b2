/*
 * Enumerates the kinds of match list, each tied to a string id and to the oids under which
 * templates of that kind apply.
 */
package com.telteno.fspms.api.ess

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity
import com.telteno.fspms.api.mib.ess.exchange.MATCH_LIST_TEMPLATE_SETTINGS
import com.telteno.fspms.api.mib.ess.exchange.PATTERN_BASED_MATCH_LIST_SETTINGS
import com.telteno.fspms.api.mib.ess.exchange.KEYWORD_BASED_MATCH_LIST_SETTINGS
import com.telteno.fspms.api.mib.ess.exchange.EMAIL_BASED_MATCH_LIST_SETTINGS

enum class MatchListType(override val id: String, val oids: List<String>) : DisplayableEntity {
    /**
     * Each JsonProperty name equals the constant's id, so its JSON form and id are the same
     * string.
     */
    @JsonProperty("nothing")
    NOTHING("nothing", MATCH_LIST_TEMPLATE_SETTINGS),
    @JsonProperty("file_patterns")
    FILE_PATTERNS("file_patterns", PATTERN_BASED_MATCH_LIST_SETTINGS),
    @JsonProperty("keywords")
    KEYWORDS("keywords", KEYWORD_BASED_MATCH_LIST_SETTINGS),
    @JsonProperty("email_addresses")
    EMAIL_ADDRESSES("email_addresses", EMAIL_BASED_MATCH_LIST_SETTINGS)
}
