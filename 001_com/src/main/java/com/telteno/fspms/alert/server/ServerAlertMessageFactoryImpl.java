/*
 * Spring bean that stamps each new ServerAlert with the current time from the injected TimeSource
 * and attaches the optional instance info.
 */
package com.telteno.fspms.alert.server;

import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.FspmsInstanceInfo;
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ServerAlertMessageFactoryImpl implements ServerAlertMessageFactory {
    private final FspmsInstanceInfo fspmsInstanceInfo;
    private final TimeSource timeSource;

    public ServerAlertMessageFactoryImpl(Optional<FspmsInstanceInfo> fspmsInstanceInfo, TimeSource timeSource) {
        // An absent instance-info bean becomes null, which ServerAlert turns into "Unknown" source
        // fields.
        this.fspmsInstanceInfo = fspmsInstanceInfo.orElse(null);
        this.timeSource = timeSource;
    }

    @Override
    public ServerAlert createServerAlert(ServerAlertDescriptor alertMessage) {
        // The timestamp is taken at creation, so it records when the alert was built rather than
        // when the check ran.
        return new ServerAlert(alertMessage, timeSource.getTime(), fspmsInstanceInfo);
    }
}
