/*
 * A scope tree node with a count, whose children list is left out of JSON when empty.
 */
package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonInclude

data class ScopeItem(val id: Long, val name: String, val count: Long, @JsonInclude(JsonInclude.Include.NON_EMPTY) val children: List<ScopeItem> = emptyList())
