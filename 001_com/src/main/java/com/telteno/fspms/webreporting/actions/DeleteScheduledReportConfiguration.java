/*
 * Deletes a scheduled-report configuration by id. It acts only when the sitemap passes
 * deleteReportConfiguration as true together with a configId; otherwise the request does nothing.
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
 * Deletes an existing scheduled report configuration.
 */
public class DeleteScheduledReportConfiguration extends AbstractAction implements ThreadSafe {

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
            String src, Parameters parameters) {
        if (parameters.getParameterAsBoolean("deleteReportConfiguration", false)) {
            // -1 marks a missing configId, so deleteReportConfiguration is called only for a
            // supplied id.
            long configId = parameters.getParameterAsLong("configId", -1L);

            if (configId != -1L) {
                // The service is fetched through WebReportingAccessor on each call, so this shared
                // ThreadSafe instance holds no state.
                LegacyScheduledReportsConfigurationService scheduledReportsConfigurationService = WebReportingAccessor
                        .getScheduledReportingConfiguration();
                scheduledReportsConfigurationService.deleteReportConfiguration(configId);
            }
        }
        return null;
    }

}
