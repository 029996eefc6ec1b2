/*
 * Licensed products; each id is the string IcapEndpoint writes as the product field.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.DisplayableEntity

enum class Product(override val id: String) : DisplayableEntity {
    @JsonProperty("atlant")
    ATLANT("atlant")
}
