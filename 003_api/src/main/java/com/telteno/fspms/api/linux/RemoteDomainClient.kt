/*
 * Holds a client's credential record (client id, hash, salt, scopes) both as a table item and as
 * JSON. The display values are computed once at construction from clientId and scopes. writeJson
 * emits the stored fields plus a fixed hashing method name, and leaves out clientSecret.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.common.json.util.write
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class RemoteDomainClient(
  val clientId: String = "",
  val hash: String = "",
  val salt: String = "",
  val scopes: List<String> = listOf(),
  @get:JsonIgnore // ignoring this field from serialization
  val clientSecret: String = ""
) : CosmosTableItem(), JsonSerializable {
  override val name: String = clientId
  /**
   * Each scope becomes the resource string keyed by "scope_" plus its value, and the results are
   * joined by ";". For example, ["management","scan"] looks up "scope_management" and
   * "scope_scan".
   */
  override val columnVisualRepresentations: List<String> = listOf(clientId, scopes.joinToString(";") {
    ResourceUtils.getResourceString("scope_$it")
  })
  private val method = "sha512"

  enum class Scope(val id: String) {
    MANAGEMENT("management"),
    SCAN("scan")
  }

  override fun writeJson(json: JsonGenerator) {
    json.writeStartObject()
    json.field("client_id", clientId)
    json.field("hash", hash)
    json.field("salt", salt)
    json.writeFieldName("scopes")
    json.writeStartArray()
    scopes.forEach(json::write)
    json.writeEndArray()
    json.field("method", method)
    json.writeEndObject()
  }
}
