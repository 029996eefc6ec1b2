/*
 * Server-level alert whose severity, OID and message parameters come from a required
 * ServerAlertDescriptor, plus a creation timestamp and optional instance info. The instance info
 * only feeds the alert source: server name and version when present, "Unknown" placeholders when
 * absent. getIdentifier derives a short "fspm:" id from the last OID segment. Equality and hashing
 * use only OID and severity, so alerts for the same condition compare equal whatever their time.
 */
package com.telteno.fspms.alert.server;

import com.telteno.fspms.alert.AlertMessageBase;
import com.telteno.fspms.alert.AlertSourceResolver;
import com.telteno.fspms.api.FspmsInstanceInfo;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public final class ServerAlert extends AlertMessageBase {
    /**
     * Used as the source host name when instance info exists but reports no server name.
     */
    private static final String DEFAULT_SERVER_NAME = "f-secure-policy-manager";

    private final long time;
    private final FspmsInstanceInfo fspmsInstanceInfo;

    private final ServerAlertDescriptor alertDescriptor;

    public ServerAlert(ServerAlertDescriptor alertMessage, long timestamp, FspmsInstanceInfo fspmsInstanceInfo) {
        // The descriptor must be non-null because severity, OID and message parameters are all
        // read from it; the instance info may be null.
        this.alertDescriptor = Objects.requireNonNull(alertMessage);
        this.time = timestamp;
        this.fspmsInstanceInfo = fspmsInstanceInfo;
    }

    @Override
    public Severity getSeverity() {
        return alertDescriptor.getSeverity();
    }

    @Override
    public String getOid() {
        return alertDescriptor.getAlertOid();
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    protected AlertSourceResolver.AlertSource fetchAlertSource() {
        if (fspmsInstanceInfo != null) {
            String serverName = fspmsInstanceInfo.getServerName();
            if (serverName == null) {
                serverName = DEFAULT_SERVER_NAME;
            }

            // The same server name fills both of the last two source fields.
            return new AlertSourceResolver.AlertSource("F-Secure", "F-Secure Policy Manager", fspmsInstanceInfo.getVersion().toString(), serverName,
                    serverName);
        }

        // Without instance info every per-instance field falls back to "Unknown".
        return new AlertSourceResolver.AlertSource("F-Secure", "F-Secure Policy Manager", "Unknown", "Unknown",
                "Unknown");
    }

    @Override
    public String getIdentifier() {
        final int lastDot = getOid().lastIndexOf('.');
        return "fspm:" + getOid().substring(lastDot + 1);
    }

    @Override
    public Map<String, String> getCustomProperties() {
        return Collections.emptyMap();
    }

    @Override
    public String[] getMessageParams() {
        return alertDescriptor.getMessageParams();
    }

    @Override
    public String getNonLocalizedMessage() {
        return null;
    }

    public ServerAlertDescriptor getAlertDescriptor() {
        return alertDescriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServerAlert that = (ServerAlert)o;
        // Time and message parameters are deliberately not compared, matching hashCode below.
        if (!Objects.equals(getOid(), that.getOid())) {
            return false;
        }
        return getSeverity() == that.getSeverity();
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, keeping equal alerts in the same
        // hash bucket.
        return 31 * getSeverity().hashCode() + getOid().hashCode();
    }
}
