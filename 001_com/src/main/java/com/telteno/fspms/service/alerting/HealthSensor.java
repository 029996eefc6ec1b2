/*
 * Checks server health, throwing Unhealthy on failure, and is consulted about logging server
 * alerts and notified of sent ones.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.alert.server.ServerAlert;
import com.telteno.fspms.alert.server.Unhealthy;

public interface HealthSensor {

    void check(boolean sendAlerts) throws Unhealthy;

    boolean shouldLog(ServerAlert alert);

    void alertSent(ServerAlert alert);
}
