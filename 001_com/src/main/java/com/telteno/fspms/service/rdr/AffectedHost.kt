/*
 * JSON host record in which id is required and display_name is optional. Unknown fields are
 * ignored, and toString prints "no name" when the display name is null.
 */
package com.telteno.fspms.service.rdr

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AffectedHost(@param:JsonProperty(value = "id", required = true)
						val id: String
						, @param:JsonProperty(value = "display_name")
						val displayName: String?) {
	override fun toString(): String = "id=$id, name=${displayName ?: "no name"}"

}
