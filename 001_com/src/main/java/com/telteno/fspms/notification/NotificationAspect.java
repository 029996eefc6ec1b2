/*
 * Turns successful service calls and Spring application events into notification events, passing
 * each one to an EventSender. Most advice goes through runOnceAfterCommit, keyed by the event
 * type, and then either sends at once or queues the type for the sender's scheduled flush. A few
 * advices read the advised method's return value and skip the send when nothing changed. One
 * pointcut matches a marker annotation declared at the end of the class, so any method can opt in
 * to the installation-reports event.
 */
package com.telteno.fspms.notification;

import com.telteno.commons.java.spring.transaction.TransactionExtensionsKt;
import com.telteno.fspms.api.monitoring.eventlog.PmsEvent;
import com.telteno.fspms.api.monitoring.feature.FeatureStatus;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.api.notification.MessageTypes;
import com.telteno.fspms.service.adrules.UnmanagedHostsCountChangeEvent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.event.EventListener;

@Aspect
public class NotificationAspect {
    private final EventSender eventSender;

    public NotificationAspect(EventSender eventSender) {
        this.eventSender = Objects.requireNonNull(eventSender);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.add(..)) ||" +
            "execution(* com.telteno.fspms.api.domain.DomainTree.update(..)) ||" +
            "execution(* com.telteno.fspms.api.domain.DomainTree.delete(..))")
    public void sendDomainTreeChanged() {
        sendEventAfterCommit(EventType.DOMAIN_TREE_UPDATED);
    }

    /**
     * Registration takes the deferred path: the type is queued in the sender and published by its
     * periodic flush rather than immediately.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.register(..))")
    public void sendDeferredDomainTreeChanged() {
        sendDeferredEventAfterCommit(EventType.DOMAIN_TREE_UPDATED);
    }

    /**
     * Driven by a published application event, not by a pointcut.
     */
    @EventListener(UnmanagedHostsCountChangeEvent.class)
    public void unmanagedHostsCountChanged() {
        sendEventAfterCommit(EventType.UNMANAGED_HOSTS_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.move(..))")
    public void sendDomainsMoved() {
        sendEventAfterCommit(EventType.DOMAINS_MOVED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.importPending(..))")
    public void sendDeferredDomainsMoved() {
        sendDeferredEventAfterCommit(EventType.DOMAINS_MOVED);
    }

    /**
     * Unlike the others, this sends directly without going through runOnceAfterCommit.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.service.search.index." +
            "SolrIndexServiceImpl.policyCountersUpdated(..))")
    public void sendPoliciesDistributed() {
        eventSender.sendNow(EventType.POLICY_COUNTERS_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.installation.InstallationPackages.importPackage(..)) ||" +
            "execution(* com.telteno.fspms.api.installation.InstallationPackages.deletePackage(..)) ||" +
            "execution(* com.telteno.fspms.api.installation.InstallationPackages.deletePackageWithUsages(..))")
    public void sendInstallationPackagesUpdated() {
        sendEventAfterCommit(EventType.INSTALLATION_PACKAGES_UPDATED);
    }

    /**
     * The returning binding limits the match to methods whose result fits a boolean, and a false
     * result sends nothing.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.mib.MibService.updateMib(..))", returning = "updated")
    public void sendMibsUpdated(boolean updated) {
        if (updated) {
            sendEventAfterCommit(EventType.MIBS_UPDATED);
        }
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.oneclient.service.CosmosSchemaRepository.updateCosmosResource(..))",
            returning = "updated")
    public void sendCosmosSchemaUpdated(boolean updated) {
        if (updated) {
            sendEventAfterCommit(EventType.SETTINGS_SCHEMA_UPDATED);
        }
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService.updateDatabaseReleaseDate(..))")
    public void sendSoftwareUpdaterDatabaseUpdated() {
        sendEventAfterCommit(EventType.SOFTWARE_UPDATER_DATABASE_UPDATED);
    }

    /**
     * Matches any method carrying TriggerInstallationReportsUpdatedEvent, whatever its class.
     */
    @AfterReturning(pointcut = "@annotation(com.telteno.fspms.notification.NotificationAspect.TriggerInstallationReportsUpdatedEvent)")
    public void sendInstallationReportsUpdated() {
        sendEventAfterCommit(EventType.INSTALLATION_REPORTS_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.adrules.AdRules.newRule(..)) || " +
            "execution(* com.telteno.fspms.api.adrules.AdRules.deleteRule(..)) ||" +
            "execution(* com.telteno.fspms.api.adrules.AdRules.enableRule(..))")
    public void sendActiveDirectoryRulesUpdated() {
        sendEventAfterCommit(EventType.ACTIVE_DIRECTORY_RULES_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.hostmessage.HostMessageService.ackAlerts(..)) || " +
            "execution(* com.telteno.fspms.api.hostmessage.HostMessageService.deleteAlerts(..))")
    public void sendAlertsUpdatedOrDeleted() {
        sendEventAfterCommit(EventType.ALERTS_DELETED_OR_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.hostmessage.HostMessageService.ackScanningReports(..)) || " +
            "execution(* com.telteno.fspms.api.hostmessage.HostMessageService.deleteScanningReports(..))")
    public void sendReportsUpdatedOrDeleted() {
        sendEventAfterCommit(EventType.REPORTS_DELETED_OR_UPDATED);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.hostmessage.HostMessageService.deleteAlertsOlderThan(..))",
            returning = "deletedRows")
    public void sendAlertsDeleted(int deletedRows) {
        // A purge that deleted 0 rows sends nothing; one that deleted 5 rows sends a single event.
        if(deletedRows > 0) {
            sendEventAfterCommit(EventType.ALERTS_DELETED_OR_UPDATED);
        }
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.hostmessage.HostMessageService.deleteScanningReportsOlderThan(..))",
            returning = "deletedRows")
    public void sendReportsDeleted(int deletedRows) {
        if(deletedRows > 0) {
            sendEventAfterCommit(EventType.REPORTS_DELETED_OR_UPDATED);
        }
    }

    /**
     * Uses the message-type variant so the FeatureStatus travels as the payload, keyed by the
     * message type's event type.
     */
    @EventListener(FeatureStatus.class)
    public void sendFeatureStatusUpdated(FeatureStatus featureStatus) {
        TransactionExtensionsKt.runOnceAfterCommit(MessageTypes.SERVER_FEATURE_STATUS_UPDATE.getEventType(),
                () -> eventSender.sendNow(MessageTypes.SERVER_FEATURE_STATUS_UPDATE, featureStatus));
    }

    /**
     * Binds the saved PmsEvent from the return value and sends it as the payload.
     */
    @AfterReturning(pointcut = "execution(* com.telteno.fspms.monitoring.eventlog.PmsEventLogRepository.save(..))", returning = "event")
    public void sendPmsEventLogged(PmsEvent event) {
        TransactionExtensionsKt.runOnceAfterCommit(MessageTypes.PMS_EVENT_LOGGED_MESSAGE.getEventType(),
                () -> eventSender.sendNow(MessageTypes.PMS_EVENT_LOGGED_MESSAGE, event));
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.dbbackup.BackupService.saveConfiguration(..)) ||" +
            "execution(* com.telteno.fspms.api.dbbackup.BackupService.backupNow(..)) ||" +
            "execution(* com.telteno.fspms.api.dbbackup.BackupService.backupQuietly(..))")
    public void sendDatabaseBackupStatusUpdated() {
        sendEventAfterCommit(EventType.DATABASE_BACKUP_STATUS_UPDATED);
    }

    /**
     * The event type doubles as the key for runOnceAfterCommit.
     */
    private void sendEventAfterCommit(EventType event) {
        TransactionExtensionsKt.runOnceAfterCommit(event, () -> eventSender.sendNow(event));
    }

    /**
     * Same key scheme as sendEventAfterCommit, but the work passed in queues the type instead of
     * sending it.
     */
    private void sendDeferredEventAfterCommit(EventType event) {
        TransactionExtensionsKt.runOnceAfterCommit(event, () -> eventSender.sendLater(event));
    }

    @Target({ElementType.METHOD, })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface TriggerInstallationReportsUpdatedEvent {
    }
}
