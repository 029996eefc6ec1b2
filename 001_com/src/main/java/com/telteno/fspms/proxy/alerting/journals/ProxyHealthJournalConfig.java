/*
 * Builds the single HealthJournal bean as a HealthJournals composite of individual journals. The
 * psbProxyMode property, false when unset, decides whether alerts also reach the upstream Policy
 * Manager through the management agent.
 */
package com.telteno.fspms.proxy.alerting.journals;

import com.telteno.fspms.alert.server.HealthJournal;
import com.telteno.fspms.proxy.management.ManagementAgent;
import com.telteno.fspms.service.alerting.journals.HealthJournals;
import com.telteno.fspms.service.alerting.journals.LogFileHealthJournal;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProxyHealthJournalConfig {

    @Value("${psbProxyMode:false}")
    boolean psbMode;

    @Bean
    public HealthJournal healthJournal(ManagementAgent managementAgent) {
        return new HealthJournals(getHealthJournals(managementAgent));
    }

    private HealthJournal[] getHealthJournals(ManagementAgent managementAgent){

        // The log-file journal comes first in both arrays, so it is always part of the composite.
        LogFileHealthJournal logFileJournal = new LogFileHealthJournal();

        // health alert journal for PSB mode doesn't notify the upstream PM
        if(psbMode) {
            return new HealthJournal[]{
                    logFileJournal
            };
        }

        // otherwise, the problem is notified to the upstream PM, too
        return new HealthJournal[]{
                logFileJournal,
                new UpstreamPmHealthJournal(managementAgent)
        };
    }
}
