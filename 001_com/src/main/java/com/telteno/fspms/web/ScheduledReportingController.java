/*
 * Exposes internal endpoints for scheduled reporting. One saves a list of schedule configurations
 * for a domain and returns the service's result map as JSON. Another triggers immediate delivery
 * for one configuration, and a third lists the available language ids. Both domain-scoped
 * endpoints fall back to the DomainTree root domain when no domain id is given.
 */
package com.telteno.fspms.web;

import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.service.reporting.ScheduledReportsService;
import com.telteno.fspms.service.reporting.SchedulerConfigurationWithId;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class ScheduledReportingController {

    private final ScheduledReportsService scheduledReportsService;
    private final DomainTree domainTree;

    public ScheduledReportingController(ScheduledReportsService scheduledReportsService, DomainTree domainTree) {
        this.scheduledReportsService = scheduledReportsService;
        this.domainTree = domainTree;
    }

    @RequestMapping(value = "/api/internal/v1/configureScheduledReporting.action",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Map<Integer, String[]> configureScheduledReporting(
            @RequestParam(value = "id", required = false) Long domainIdParam,
            @RequestBody List<SchedulerConfigurationWithId> configuration) {

        // A request without ?id= configures schedules on the root domain.
        long domainId = domainIdParam != null ? domainIdParam : domainTree.getRootDomainId();

        return scheduledReportsService.configureScheduledReporting(domainId, configuration);
    }

    @RequestMapping(value = "/api/internal/v1/deliverScheduledReports.action", method = RequestMethod.POST)
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    public void deliverReports(
            @RequestParam("configId") Long configId,
            @RequestParam(value = "domainId", required = false) Long domainIdParam) {
        // Same root-domain fallback, but this endpoint names the parameter domainId rather than
        // id.
        long domainId = domainIdParam != null ? domainIdParam : domainTree.getRootDomainId();
        scheduledReportsService.deliverScheduledReportsNow(domainId, configId);
    }

    @RequestMapping(value = "/api/internal/v1/getLanguages.action", method = RequestMethod.GET)
    @ResponseBody
    public String[] getLanguages() {
        // Only the ids are sent, in the order Language.getLanguages returns them.
        return Language.getLanguages().stream().map(Language::getId).toArray(String[]::new);
    }

}
