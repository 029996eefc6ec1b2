/*
 * Saves an alert for a domain, optionally linked to a report, and returns the stored alert's id.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.fspms.api.hostmessage.Alert;

public interface AlertDao {
    long saveAlert(long domainId, Alert alert);
    long saveAlert(long domainId, Alert alert, Long reportId);
}
