/*
 * Holds a syslog forwarding configuration after validation, together with the client and
 * serializer built from it. The main constructor calls the client and serializer factories only
 * when forwarding is enabled. When it is disabled, it uses the NopSyslogClient instance and
 * EMPTY_STRING_SERIALIZER instead, so callers can use getClient and getSerializer without checking
 * the enabled flag first. The second constructor lets tests inject both collaborators directly.
 * All fields are final, so an instance never changes after construction.
 */
package com.telteno.fspms.service.syslog;

import com.telteno.fspms.api.alerts.AlertingConfig;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.service.syslog.clients.NopSyslogClient;
import com.telteno.fspms.service.syslog.clients.SyslogClient;
import com.telteno.fspms.service.syslog.clients.SyslogClientFactoryKt;
import com.telteno.fspms.service.syslog.serializers.AlertSerializerFactoryKt;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;

public final class CheckedSyslogConfig implements AlertingConfig {

    private final SyslogForwardingConfig.Protocol protocol;
    private final SyslogForwardingConfig.Format format;
    private final String hostname;
    private final int port;
    private final boolean enabled;
    /**
     * Validation result, given by the caller and not checked here; SyslogConfigurator applies a
     * config only when this is true.
     */
    private final boolean valid;
    private final SyslogClient client;
    private final AlertSerializer serializer;

    CheckedSyslogConfig(
            final SyslogForwardingConfig.Protocol protocol,
            final SyslogForwardingConfig.Format format,
            final String hostname,
            final int port,
            final boolean enabled,
            final boolean valid) {
        this.protocol = protocol;
        this.format = format;
        this.hostname = hostname;
        this.port = port;
        this.enabled = enabled;
        this.valid = valid;
        // A disabled config never reaches the client factory, so its host and port may be empty or
        // unusable without causing a failure here.
        this.client = enabled ? SyslogClientFactoryKt.createClient(protocol, hostname, port)
                : NopSyslogClient.nopSyslogClient();
        this.serializer = enabled ? AlertSerializerFactoryKt.createSerializer(format)
                : AlertSerializerFactoryKt.EMPTY_STRING_SERIALIZER;
    }

    @VisibleForTesting
    CheckedSyslogConfig(
            final SyslogForwardingConfig.Protocol protocol,
            final SyslogForwardingConfig.Format format,
            final String hostname,
            final int port,
            final boolean enabled,
            final boolean valid,
            final SyslogClient client,
            final AlertSerializer serializer) {
        this.protocol = protocol;
        this.format = format;
        this.hostname = hostname;
        this.port = port;
        this.enabled = enabled;
        this.valid = valid;
        this.client = client;
        this.serializer = serializer;
    }

    public SyslogForwardingConfig.Protocol getProtocol() {
        return protocol;
    }

    public SyslogForwardingConfig.Format getFormat() {
        return format;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean isValid() {
        return valid;
    }

    public SyslogClient getClient() {
        return client;
    }

    public AlertSerializer getSerializer() {
        return serializer;
    }

    @Override
    public boolean alertingEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CheckedSyslogConfig that = (CheckedSyslogConfig) o;
        // Client and serializer take part too, so two configs with identical settings are unequal
        // when those collaborators do not compare equal.
        return port == that.port &&
                enabled == that.enabled &&
                valid == that.valid &&
                protocol == that.protocol &&
                format == that.format &&
                Objects.equals(hostname, that.hostname) &&
                Objects.equals(client, that.client) &&
                Objects.equals(serializer, that.serializer);
    }

    @Override
    public int hashCode() {
        // Leaves out client and serializer, which equals does compare; hashing a subset of the
        // compared fields still gives equal objects equal hashes.
        return Objects.hash(protocol, format, hostname, port, enabled, valid);
    }
}
