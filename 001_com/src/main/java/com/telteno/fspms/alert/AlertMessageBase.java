/*
 * Shared base for alerts that caches derived data per instance. The alert source is fetched once
 * through the subclass hook, and localized text is built once per locale through fetchAlertInfo.
 */
package com.telteno.fspms.alert;

import com.telteno.fspms.alert.server.AlertInfo;
import com.telteno.fspms.api.hostmessage.HostMessageDescriptionResolver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AlertMessageBase implements AlertMessage {

    private AlertSourceResolver.AlertSource alertSource;

    private Map<Locale, AlertInfo> alertInfoCache = new HashMap<>();

    @Override
    public AlertSourceResolver.AlertSource getAlertSource() {
        // A null result is not remembered, so fetchAlertSource runs again on the next call.
        if (alertSource == null) {
            alertSource = fetchAlertSource();
        }
        return alertSource;
    }

    @Override
    public AlertInfo getAlertInfo(Locale locale) {
        // Subclasses that override fetchAlertInfo still get this per-locale caching.
        return alertInfoCache.computeIfAbsent(locale, this::fetchAlertInfo);
    }

    @NotNull
    public AlertInfo fetchAlertInfo(Locale locale) {
        return new AlertInfo(HostMessageDescriptionResolver.getTrapMessage(null, getOid(), getMessageParams(), locale),
                HostMessageDescriptionResolver.getDescription(null, getOid(), locale));
    }

    protected abstract AlertSourceResolver.AlertSource fetchAlertSource();
}
