/*
 * Contract for one alert as read by alert consumers: severity, OID, time, user, resolved source,
 * locale-specific text, identifier, custom properties and raw message parameters.
 */
package com.telteno.fspms.alert;

import com.telteno.fspms.alert.server.AlertInfo;
import com.telteno.fspms.api.hostmessage.Severity;

import java.util.Locale;
import java.util.Map;

public interface AlertMessage {

    Severity getSeverity();

    String getOid();

    long getTime();

    String getUsername();

    AlertSourceResolver.AlertSource getAlertSource();

    AlertInfo getAlertInfo(Locale locale);

    String getIdentifier();

    Map<String, String> getCustomProperties();

    String[] getMessageParams();

    String getNonLocalizedMessage();
}
