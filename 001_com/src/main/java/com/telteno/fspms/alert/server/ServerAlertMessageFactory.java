/*
 * Creates ServerAlert objects from alert descriptors.
 */
package com.telteno.fspms.alert.server;

import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;

public interface ServerAlertMessageFactory {
    ServerAlert createServerAlert(ServerAlertDescriptor alertMessage);
}
