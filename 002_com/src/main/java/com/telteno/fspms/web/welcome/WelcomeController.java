/*
 * Supplies the welcome view with model attributes computed for each request. These are URLs built
 * from the request's server name and the ports that FspmsInstanceInfo reports, plus flags taken
 * from that info, from ManagementKeys and from a system property. Spring runs each @ModelAttribute
 * method before the GET /welcome handler, which only returns the view name "welcome".
 */
package com.telteno.fspms.web.welcome;

import com.telteno.common.net.IpAddressUtils;
import com.telteno.fspms.api.FspmsInstanceInfo;
import com.telteno.fspms.api.keys.ManagementKeys;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A simple controller for "/welcome".
 */
@Controller
public final class WelcomeController {
    private final FspmsInstanceInfo fspms;
    private final ManagementKeys keys;

    @Inject
    public WelcomeController(FspmsInstanceInfo fspms, ManagementKeys keys) {
        this.fspms = fspms;
        this.keys = keys;
    }

    /** Values of these variables will be added to the model and will be available for view scripts (JSP pages). */

    @ModelAttribute("requestToAdminModule")
    public boolean requestToAdminModule(HttpServletRequest request) {
        // Compares the port the connection actually arrived on, not the one in the Host header,
        // with the admin interface port.
        return request.getLocalPort() == fspms.getAdminInterfacePort();
    }

    @ModelAttribute("hostInterfaceStatusUrl")
    public String hostInterfaceStatusUrl(HttpServletRequest request) {
        // The host comes from the request, so the link targets the same host name the browser used
        // and only the port changes.
        return "http://" + request.getServerName() + ':' + fspms.getHostInterfacePort() + "/fsms/fsmsh.dll?FSMSCommand=GetVersion";
    }

    @ModelAttribute("webReportingUrl")
    public String webReportingUrl(HttpServletRequest request) {
        return "http://" + request.getServerName() + ':' + fspms.getWebReportingPort();
    }

    @ModelAttribute("webReportingEnabled")
    public boolean webReportingEnabled() {
        return fspms.isWebReportingEnabled();
    }

    @ModelAttribute("webReportingVisible")
    public boolean webReportingVisible(HttpServletRequest request) {
        // Visible when the client connects from a loopback address, or when web reporting listens
        // on a non-loopback interface; a remote client therefore sees it only in the second case.
        return IpAddressUtils.isLoopbackAddress(request.getRemoteAddr()) ||
                !IpAddressUtils.isLoopbackAddress(fspms.getWebReportingListeningInterface());
    }

    @ModelAttribute("h2ConsoleUrl")
    public String h2ConsoleUrl(HttpServletRequest request) {
        return "https://" + request.getServerName() + ':' + fspms.getAdminInterfacePort() + "/h2console/login.do";
    }

    @ModelAttribute("h2ConsoleEnabled")
    public boolean h2ConsoleEnabled() {
        // Boolean.parseBoolean gives false when the property is unset or is anything other than
        // "true" ignoring case, so the console link stays off by default.
        return Boolean.parseBoolean(System.getProperty("h2ConsoleEnabled"));
    }

    @ModelAttribute("publicKeyDownloadingAllowed")
    public boolean publicKeyDownloadingAllowed() {
        return !keys.isPublicKeyDownloadingForbidden();
    }

    @ModelAttribute("publicKeyUrl")
    public String publicKeyUrl(HttpServletRequest request) {
        return "http://" + request.getServerName() + ':' + fspms.getHostInterfacePort() + "/fsms/fsmsh.dll?FSMSCommand=GetPublicKey";
    }

    @RequestMapping(value = "/welcome", method = RequestMethod.GET)
    public String welcomeHandler() {
        return "welcome";
    }
}
