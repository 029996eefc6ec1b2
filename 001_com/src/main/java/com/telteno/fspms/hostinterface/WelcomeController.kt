/*
 * Renders the "welcome" view at the root path and supplies its model attributes. The attributes
 * include a fixed admin-module flag, the public-key download permission, and absolute URLs for the
 * version and public-key commands. The URLs are built from the current request's builder, with the
 * host replaced by a request header when that header is present. Two system properties control
 * whether the page is hidden and whether key downloading is allowed.
 */
package com.telteno.fspms.hostinterface

import com.telteno.common.util.NotFoundException
import com.telteno.fspms.utils.reactive.NettyServerHandler
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.util.UriComponentsBuilder

@Controller
class WelcomeController(
        @param:Value("#{systemProperties ['forbidDownloadingPublicKey'] ?: false}") private val publicKeyDownloadingForbidden: Boolean,
        @param:Value("#{systemProperties ['hideWelcomePage'] ?: false}") private val hideWelcomePage: Boolean
) {

  @ModelAttribute("requestToAdminModule")
  fun requestToAdminModule(): Boolean = false

  @ModelAttribute("hostInterfaceStatusUrl")
  fun hostInterfaceStatusUrl(builder: UriComponentsBuilder, request: ServerHttpRequest): String = request.hostWithUnderscoreIfPresent(
          builder).replacePath("/fsms/fsmsh.dll").replaceQuery("FSMSCommand=GetVersion").toUriString()

  @ModelAttribute("publicKeyDownloadingAllowed")
  fun publicKeyDownloadingAllowed(): Boolean = !publicKeyDownloadingForbidden

  @ModelAttribute("publicKeyUrl")
  fun publicKeyUrl(builder: UriComponentsBuilder, request: ServerHttpRequest): String = request.hostWithUnderscoreIfPresent(
          builder).replacePath("/fsms/fsmsh.dll").replaceQuery("FSMSCommand=GetPublicKey").toUriString()

  @RequestMapping(value = ["/"], method = [RequestMethod.GET])
  fun root(response: ServerHttpResponse): String {
    // When the page is hidden, the handler throws NotFoundException instead of rendering the view.
    if (hideWelcomePage) {
      throw NotFoundException()
    } else {
      // These headers are set only on the rendered page, and each call overwrites any earlier
      // value.
      response.headers.set("X-Content-Type-Options", "nosniff")
      response.headers.set("X-Frame-Options", "DENY")
      response.headers.set("X-XSS-Protection", "1; mode=block")
      return "welcome"
    }
  }

  /**
   * Takes the host from the header named by NettyServerHandler.HOST_WITH_UNDERSCORE. Without that
   * header, the builder keeps the host it was given.
   */
  private fun ServerHttpRequest.hostWithUnderscoreIfPresent(builder: UriComponentsBuilder): UriComponentsBuilder {
    return headers.getFirst(NettyServerHandler.HOST_WITH_UNDERSCORE.toString())?.let {
      builder.host(it)
    } ?: builder
  }
}
