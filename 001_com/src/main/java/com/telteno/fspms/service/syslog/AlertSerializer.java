/*
 * Converts one alert message into a string; configs pick one per format.
 */
package com.telteno.fspms.service.syslog;

import com.telteno.fspms.alert.AlertMessage;

public interface AlertSerializer {
    String serialize(final AlertMessage alertMessage);
}
