/*
 * Kinds of match list that Jackson maps by the snake-case names below, with id holding a separate
 * numeric code.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

enum class MatchListType(override val id: String) : DisplayableEntity {
    @JsonProperty("file_patterns")
    FILE_PATTERNS("1"),

    /**
     * Keywords take id "0", so ids do not follow declaration order.
     */
    @JsonProperty("keywords")
    KEYWORDS("0"),

    @JsonProperty("email_addresses")
    EMAIL_ADDRESSES("2");
}
