/*
 * Supplies the host interface inactivity threshold as twice a polling interval read from the root
 * domain's effective policy. The interval is reread every ten minutes and whenever a
 * MibsLoadedEvent is published.
 */
package com.telteno.fspms.monitoring;

import com.telteno.common.lang.LongUtils;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.service.mib.MibsLoadedEvent;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HostInterfaceInactivityThreshold implements Supplier<Long> {

    /**
     * Ten minutes in milliseconds, used when the policy setting is absent or cannot be parsed.
     */
    private static long DEFAULT_POLLING_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    private final DomainTree domainTree;
    private final PolicyService policyService;
    /**
     * Zero until the first reread, so get returns 0 before then.
     */
    private volatile long pollingInterval;

    public HostInterfaceInactivityThreshold(DomainTree domainTree, PolicyService policyService) {
        this.domainTree = domainTree;
        this.policyService = policyService;
    }

    @Scheduled(initialDelay = 600000, fixedRate = 600000)
    @EventListener(MibsLoadedEvent.class)
    public void rereadPollingInterval() {
        long rootDomainId = domainTree.getRootDomainId();
        PolicySetting value = policyService.getEffectiveDomainPolicies(rootDomainId, new String[]{"1.3.6.1.4.1.2213.11.1.14.4.2.2"})
                .getSetting("1.3.6.1.4.1.2213.11.1.14.4.2.2");
        try {
            // The parsed value is taken in the same unit as the default; a setting of 300000 makes
            // get return 600000.
            pollingInterval = value != null ? LongUtils.parseLongIfValid(value.getValue(), DEFAULT_POLLING_INTERVAL) : DEFAULT_POLLING_INTERVAL;
        } catch (NumberFormatException e) {
            pollingInterval = DEFAULT_POLLING_INTERVAL;
        }
    }

    @Override
    public Long get() {
        return pollingInterval * 2;
    }
}
