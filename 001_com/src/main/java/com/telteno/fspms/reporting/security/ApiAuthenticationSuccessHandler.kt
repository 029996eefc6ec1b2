/*
 * Answers a successful API login with status 200 and a JSON body giving the full username, a
 * locale tag and the authority names. The principal must be the application's User, since it is
 * cast without a check.
 */
package com.telteno.fspms.reporting.security

import com.telteno.common.json.util.toJson
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import com.telteno.fspms.api.users.User
import org.springframework.http.HttpStatus
import org.springframework.security.core.Authentication
import org.springframework.security.web.server.WebFilterExchange
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import java.util.Locale

@Component
class ApiAuthenticationSuccessHandler : ServerAuthenticationSuccessHandler {

    override fun onAuthenticationSuccess(webFilterExchange: WebFilterExchange, authentication: Authentication): Mono<Void> {
        val principal = authentication.principal as User
        val username = principal.fullUsername
        // Language codes such as en_US become en-US; with no language the locale falls back to
        // "en".
        val language = principal.language?.languageCode?.replace('_', '-') ?: Locale.ENGLISH.toString()
        val roles = principal.authorities.map { role -> role.getAuthority() }

        val responseBody = SuccessAuthenticationResponseBody(user = username, locale = language, roles = roles).toJson()

        val response = webFilterExchange.exchange.response
        response.statusCode = HttpStatus.OK

        // The body is serialized eagerly; writeWith subscribes to the one-buffer Mono and
        // completes once the bytes are written.
        return Mono.just(responseBody)
            .map { responseBodyString ->
                DataBufferUtils.stringToDataBuffer(responseBodyString)
            }
            .let { dataBufferMono ->
                response.writeWith(dataBufferMono)
            }
    }
}
