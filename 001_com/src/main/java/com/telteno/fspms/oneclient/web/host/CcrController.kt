/*
 * Serves a login token endpoint. It takes a client uuid and password as JSON and returns a Bearer
 * response whose access token is the uuid itself, with a lifetime of Integer.MAX_VALUE. Errors are
 * handled by the inherited exception handler.
 */
package com.telteno.fspms.oneclient.web.host

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.utils.reactive.MaxRequestBodySize
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
internal class CcrController : OneClientControllerExceptionHandler() {

    @PostMapping(
        path = ["/ccr-login/token"],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    /**
     * The request body size is capped by the maxUploadedPackageSize property, which defaults to
     * 1048576 when unset.
     */
    @MaxRequestBodySize("\${maxUploadedPackageSize:1048576}")
    // The client UUID is handed back as the access token
    fun ccrToken(@RequestBody request: CcrTokenRequest) =
        CcrTokenResponse("Bearer", request.client_uuid, Integer.MAX_VALUE)


    /**
     * Both fields must be present in the JSON, or binding fails before the method runs.
     */
    internal data class CcrTokenRequest
    @JsonCreator constructor(
        @JsonProperty(required = true) val client_uuid: String,
        @JsonProperty(required = true) val client_password: String)

    /**
     * Property names are used as written, so the JSON keys stay snake_case.
     */
    internal data class CcrTokenResponse(
        @JsonProperty val token_type: String,
        @JsonProperty val access_token: String,
        @JsonProperty val expires_in: Int)
}
