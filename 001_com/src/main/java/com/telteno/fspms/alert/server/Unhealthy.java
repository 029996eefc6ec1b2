package com.telteno.fspms.alert.server;

import com.telteno.common.lang.FException;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;

/**
 * An exception thrown by checkers to signal unhealth of some server global part.
 */
public class Unhealthy extends FException {
    /**
     * Descriptors come from varargs; an Unhealthy thrown with none logs nothing.
     */
    private final ServerAlertDescriptor[] alertDescriptors;

    public Unhealthy(ServerAlertDescriptor... alertDescriptors) {
        this.alertDescriptors = alertDescriptors;
    }

    public ServerAlertDescriptor[] getAlertDescriptors() {
        return alertDescriptors;
    }
}
