/*
 * Runs every injected HealthSensor on a fixed-delay schedule or on demand, turning the descriptors
 * carried by an Unhealthy exception into ServerAlerts through the factory. Each alert that passes
 * the sensor's filter is written to the HealthJournal and then reported back to that sensor with
 * alertSent. Immediate checks skip the sensor's shouldLog filter.
 */
package com.telteno.fspms.alert.server;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.fspms.service.alerting.HealthSensor;

import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ServerHealthMonitor {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final List<HealthSensor> sensors;
    private final HealthJournal journal;
    private final ServerAlertMessageFactory alertMessageFactory;

    public ServerHealthMonitor(List<HealthSensor> sensors, HealthJournal journal, ServerAlertMessageFactory alertMessageFactory) {
        this.sensors = sensors;
        this.journal = journal;
        this.alertMessageFactory = alertMessageFactory;
    }

    /**
     * The delay comes from the serverHealthCheckPeriod property and defaults to 1800000
     * milliseconds when it is unset.
     */
    @Scheduled(fixedDelayString = "${serverHealthCheckPeriod:1800000}")
    @SuppressWarnings("unused") // used in context
    private void checkHealthBySchedule() {
        // Wrapped so an unexpected failure is handled with this logger rather than escaping the
        // scheduled task.
        ThreadUtils.executeProtected(this::checkHealth, logger);
    }

    public void checkHealth() {
        checkHealth(false);
    }

    public void checkHealthImmediately() {
        checkHealth(true);
    }

    /**
     * Sensors run in list order; an Unhealthy thrown by one sensor is handled locally, so later
     * sensors still run.
     */
    private void checkHealth(boolean immediately) {
        sensors.forEach(sensor -> {
            try {
                sensor.check(immediately);
            } catch (final Unhealthy e) {
                // In immediate mode every alert is logged; otherwise only those the throwing
                // sensor accepts through shouldLog.
                Stream.of(e.getAlertDescriptors())
                        .map(alertMessageFactory::createServerAlert)
                        .filter(alert -> immediately || sensor.shouldLog(alert)) // Log all immediately, log any when shouldLog returns true
                        .forEach(alert -> {
                            journal.log(alert);
                            // Called only after the journal write, so the sensor learns of alerts
                            // that were actually logged.
                            sensor.alertSent(alert);
                        });
            }
        });
    }
}
