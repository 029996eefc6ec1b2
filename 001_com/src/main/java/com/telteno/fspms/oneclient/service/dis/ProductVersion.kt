/*
 * Holds a product id and version as read from JSON, with isUpToDate defaulting to true in the
 * constructor, and resolves the id to a product edition.
 */
package com.telteno.fspms.oneclient.service.dis

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.common.lang.resolveEnum
import com.telteno.common.product.ProductEdition

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
internal data class ProductVersion(
  @JsonProperty("product_id") val productId: Int,
  @JsonProperty("version") val version: String,
  @JsonProperty("up_to_date") val isUpToDate: Boolean = true
) {
  /**
   * This is recomputed on every access. An id that resolveEnum rejects with
   * IllegalArgumentException yields null instead of an error.
   */
  val product get():ProductEdition? = try {
    resolveEnum(productId, ProductEdition::class.java)
  } catch (iae: IllegalArgumentException) { null }
}
