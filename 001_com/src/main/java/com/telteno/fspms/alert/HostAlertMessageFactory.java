/*
 * Creates the HostAlert view of a stored alert for a given domain.
 */
package com.telteno.fspms.alert;

import com.telteno.fspms.api.hostmessage.alerts.Alert;

public interface HostAlertMessageFactory {
    HostAlert createHostAlert(Alert alert, long domainId);
}
