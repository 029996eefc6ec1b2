/*
 * Supplies the model attributes for the welcome view, and the GET /welcome handler itself only
 * returns the view name. Spring runs every @ModelAttribute method before that handler. Each URL is
 * built from a builder that Spring derives from the current request. Most of them switch to https
 * and take their port from FspmsInstanceInfo. The flags come from FspmsInstanceInfo, system
 * properties, the authenticated user's rights and the configured database type.
 */
package com.telteno.fspms.web.welcome

import com.telteno.common.db.init.DbType
import com.telteno.fspms.api.FspmsInstanceInfo
import com.telteno.fspms.auth.AuthUtils
import javax.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.util.UriComponentsBuilder

@Controller
internal class WelcomeController(
    private val fspms: FspmsInstanceInfo,
    private val dbType: DbType,
    @Value("#{systemProperties ['forbidDownloadingPublicKey'] ?: false}")
    private val publicKeyDownloadingForbidden: Boolean) {

    /**
     * True only when the request arrived on the admin interface port.
     */
    @ModelAttribute("requestToAdminModule")
    fun requestToAdminModule(request: HttpServletRequest): Boolean = request.serverPort == fspms.adminInterfacePort

    @ModelAttribute("hostInterfaceStatusUrl")
    fun hostInterfaceStatusUrl(builder: UriComponentsBuilder): String =
        builder.scheme("https")
            .port(fspms.hostInterfaceHttpsPort)
            .replacePath("/fsms/fsmsh.dll")
            .replaceQuery("FSMSCommand=GetVersion")
            .toUriString()

    @ModelAttribute("webReportingUrl")
    fun webReportingUrl(builder: UriComponentsBuilder): String =
        builder.scheme("https")
            .port(fspms.webReportingPort)
            .replacePath("/")
            // drop the query of the current request
            .replaceQuery(null)
            .toUriString()

    @ModelAttribute("webReportingEnabled")
    fun webReportingEnabled() = fspms.isWebReportingEnabled

    @ModelAttribute("h2ConsoleUrl")
    fun h2ConsoleUrl(builder: UriComponentsBuilder): String =
        builder.replacePath("/h2console/console.do").replaceQuery(null).toUriString()

    @ModelAttribute("h2ConsoleEnabled")
    fun h2ConsoleEnabled() = java.lang.Boolean.parseBoolean(System.getProperty("h2ConsoleEnabled")) &&
        AuthUtils.authenticatedUserHasH2Rights() && dbType == DbType.H2

    @ModelAttribute("publicKeyDownloadingAllowed")
    fun publicKeyDownloadingAllowed() = !publicKeyDownloadingForbidden

    @ModelAttribute("publicKeyUrl")
    fun publicKeyUrl(builder: UriComponentsBuilder): String =
        builder.scheme("https")
            .port(fspms.hostInterfaceHttpsPort)
            .replacePath("/fsms/fsmsh.dll")
            .replaceQuery("FSMSCommand=GetPublicKey")
            .toUriString()

    @RequestMapping("/welcome", method = [RequestMethod.GET])
    fun welcomeHandler(): String {
        return "welcome";
    }
}
