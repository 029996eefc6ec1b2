package com.telteno.fspms.hostinterface

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.https.AuthorizationDetails
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication

/**
 * Admin user name and password sent as JSON in the challenge password of a SCEP request; as
 * authorization details of the enrolment only the user name is given.
 */
class AdminCredentials @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("password") val password: String
) : AuthorizationDetails {

  /**
   * Kept out of JSON, so only name and password are serialized.
   */
  @get:JsonIgnore
  val user: String
    get() = name

  fun toAuthentication(): Authentication = UsernamePasswordAuthenticationToken(name, password)

  /**
   * Only the user name goes into the authorization details; the password stays out.
   */
  override fun get(): Map<String, String> = mapOf("user" to name)

  /**
   * Leaves the password out, so logging the credentials does not show it.
   */
  override fun toString() = "AdminCredentials(name=$name)"
}
