/*
 * Creates an empty scheduled-report configuration for a domain. It acts only when the sitemap
 * passes createReportConfiguration as true together with a domain id; otherwise the request does
 * nothing.
 */
package com.telteno.fspms.webreporting.actions;

import com.telteno.fspms.service.reporting.LegacyScheduledReportsConfigurationService;
import com.telteno.fspms.webreporting.WebReportingAccessor;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Creates an empty scheduled report configuration for a domain.
 */
public class CreateScheduledReportConfiguration extends AbstractAction implements ThreadSafe {

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
            String src, Parameters parameters) {
        if (parameters.getParameterAsBoolean("createReportConfiguration", false)) {
            // -1 marks a missing id, so the service is called only when an id was supplied.
            long domainId = parameters.getParameterAsLong("id", -1L);

            if (domainId != -1L) {
                // The service is fetched through WebReportingAccessor on each call, so this shared
                // ThreadSafe instance holds no state.
                LegacyScheduledReportsConfigurationService scheduledReportsConfigurationService = WebReportingAccessor
                        .getScheduledReportingConfiguration();
                scheduledReportsConfigurationService.createEmptyConfiguration(domainId);
            }
        }
        return null;
    }

}
