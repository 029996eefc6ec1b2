/*
 * Turns successful calls on the domain tree, policy, installation package and MIB services into
 * data-change events that are handed to the injected EventSender. Each advice runs only after the
 * advised method returns normally, so a call that throws sends nothing. Adding, updating and
 * deleting tree nodes send DOMAIN_TREE_UPDATED at once, while setLastConnectionTime only asks the
 * sender to merge the change into a later batched event.
 */
package com.telteno.fspms.notification;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fspms.api.notification.FspmsDataChangeEvent;

import javax.inject.Inject;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public final class NotificationAspect {

    @Inject
    public NotificationAspect(final EventSender eventSender) {
        // Rejecting a null sender here means the advice methods never have to check it.
        AssertUtils.checkParamIsNotNull(eventSender);
        this.eventSender = eventSender;
    }

    private final EventSender eventSender;

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.add(..))" +
            " ||execution(* com.telteno.fspms.api.domain.DomainTree.update(..))" +
            " ||execution(* com.telteno.fspms.api.domain.DomainTree.delete(..))")
    public void sendDomainTreeChanged() {
        eventSender.send(FspmsDataChangeEvent.DOMAIN_TREE_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.setLastConnectionTime (..))")
    public void sendDomainTreeChangedLater() {
        eventSender.sendDomainTreeChangedLater();
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.move(..))")
    public void sendDomainsMoved() {
        eventSender.send(FspmsDataChangeEvent.DOMAINS_MOVED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.policy.Policies.distribute(..))")
    public void sendPoliciesDistributed() {
        eventSender.send(FspmsDataChangeEvent.POLICIES_DISTRIBUTED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.installation.InstallationPackages.importPackage(..))" +
            " ||execution(* com.telteno.fspms.api.installation.InstallationPackages.deletePackage(..))" +
            " ||execution(* com.telteno.fspms.api.installation.InstallationPackages.deletePackageWithUsages(..))")
    public void sendInstallationPackagesUpdated() {
        eventSender.send(FspmsDataChangeEvent.INSTALLATION_PACKAGES_UPDATED);
    }

    /**
     * The returning attribute binds updateMib's boolean result, and an event is sent only when it
     * reports true.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.mib.Mibs.updateMib(..))", returning = "updated")
    public void sendMibsUpdated(final boolean updated) {
        if (updated) {
            eventSender.send(FspmsDataChangeEvent.MIBS_UPDATED);
        }
    }

}
