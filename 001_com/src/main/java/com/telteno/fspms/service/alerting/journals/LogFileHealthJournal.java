/*
 * Writes each server alert at info level to the logger named server.alerts, as the message text in
 * the resource locale followed by the severity, for example "<message> [severity=<severity>]".
 */
package com.telteno.fspms.service.alerting.journals;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.alert.server.HealthJournal;
import com.telteno.fspms.alert.server.ServerAlert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileHealthJournal implements HealthJournal {

    private static final Logger serverAlertsLogger = LoggerFactory.getLogger("server.alerts");

    @Override
    public void log(ServerAlert serverAlert) {
        serverAlertsLogger.info(String.format("%s [severity=%s]", serverAlert.getAlertInfo(ResourceUtils.getResourceLocale()).getMessage(), serverAlert.getSeverity()));
    }
}
