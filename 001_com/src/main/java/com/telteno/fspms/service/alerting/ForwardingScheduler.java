/*
 * Drives periodic alert forwarding: syslog runs on a Spring fixed-delay schedule, while email runs
 * at a fixed rate on the injected executor, started by the lifecycle's doStart. Each pass asks its
 * forwarder for per-configuration reports and logs a summary line for every report, plus an error
 * line for any report that aborted.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class ForwardingScheduler extends AbstractSmartLifecycle {

    /**
     * Minimum email forwarding rate in milliseconds.
     */
    public static final int MINIMUM_EMAIL_FORWARDING_RATE = 60 * 1000;

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final SyslogAlertForwarder syslogForwarder;
    private final EmailAlertForwarder emailForwarder;
    private final int emailForwardingRate;
    private final ScheduledExecutorService executor;

    public ForwardingScheduler(
            SyslogAlertForwarder syslogForwarder,
            EmailAlertForwarder emailForwarder,
            int emailForwardingRate,
            ScheduledExecutorService executor) {

        this.syslogForwarder = syslogForwarder;
        this.emailForwarder = emailForwarder;
        // Clamps the rate to at least one minute, so a configured 30000 ms becomes 60000 ms while
        // 90000 ms is kept.
        this.emailForwardingRate = Math.max(emailForwardingRate, MINIMUM_EMAIL_FORWARDING_RATE);
        this.executor = executor;
    }

    @Override
    protected void doStart() {
        // The first run is immediate (delay 0); a fixed-rate task that throws gets no further
        // runs, so the body goes through ThreadUtils.protect with this class's logger.
        executor.scheduleAtFixedRate(ThreadUtils.protect(this::forwardToEmail, logger), 0, emailForwardingRate, TimeUnit.MILLISECONDS);
    }

    /**
     * The delay between syslog passes comes from the syslogForwardingRate property, defaulting to
     * 10 * 1000 = 10000 ms, and is measured from the end of one pass to the start of the next.
     */
    @Scheduled(fixedDelayString = "${syslogForwardingRate:#{10 * 1000}}")
    public void forwardToSyslog() {
        List<AlertForwarderReport> reports = syslogForwarder.forwardAllConfigurations();
        logReports(reports, "syslog");
    }

    private void forwardToEmail() {
        List<AlertForwarderReport> reports = emailForwarder.forwardNextBatch();
        logReports(reports, "email");
    }

    private void logReports(List<AlertForwarderReport> list, String outlet) {
        list.forEach(report -> {
            logSummary(outlet, report);
            logError(outlet, report);
        });
    }

    private void logSummary(String outlet, AlertForwarderReport report) {
        String summary = String.format("%d alert(s) forwarded to %s with configuration `%s`",
                report.forwardedCount(), outlet, report.getConfigDescription());

        // Undelivered recipients are appended only when non-blank, giving for example "2 alert(s)
        // forwarded to email with configuration `x`, failed for <recipients>".
        if (StringUtils.isNotBlank(report.undeliveredRecipients())) {
            summary = summary + String.format(", failed for %s", report.undeliveredRecipients());
        }

        logger.info(summary);
    }

    private void logError(String outlet, AlertForwarderReport report) {
        if (report.isForwardingAborted()) {
            String message = String.format("Forwarding to %s with configuration `%s` was aborted due to error", outlet, report.getConfigDescription());
            logger.error(message, report.abortException());
        }
    }
}
