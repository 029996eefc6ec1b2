/*
 * Translates application events and intercepted service calls into event-log activity. Spring
 * event listeners and AspectJ after-returning advice do one of two things: they bump the global
 * counters new.registered.hosts, new.pending.hosts and security.alerts, which PmsEventCounters
 * later turns into periodic events, or they write an event directly through PmsEventLogService.
 * Admin-login and policy-distribution writes, and the unmanaged-hosts recount, are handed to the
 * executor and run off the caller's thread. Virus-definition and software-update-database events
 * are saved on the listener's own thread.
 */
package com.telteno.fspms.monitoring.eventlog;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.domain.DomainsAddedEvent;
import com.telteno.fspms.monitoring.storage.NewAlert;
import com.telteno.fspms.monitoring.storage.RecentAlertsCacheEvent;
import com.telteno.fspms.service.adrules.NewHostsRegisteredAfterAdSyncEvent;
import com.telteno.fspms.service.adrules.UnmanagedHostsCountChangeEvent;
import com.telteno.fspms.service.dbupdate.VirusDefinitionsUpdatedEvent;
import com.telteno.fspms.service.swup.db.SwupDbUpdatedEvent;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

@Aspect
public class PmsEventListeners {
    /**
     * Compared with equals against the authenticated user's authorities in adminLogin.
     */
    private static final GrantedAuthority ADMIN_ROLE = new SimpleGrantedAuthority("ROLE_ADMIN");

    private final PmsEventLogService eventLogService;
    private final ScheduledExecutorService executorService;
    private final PmsEventLogUnmanagedHosts pmsEventLogUnmanagedHosts;
    /**
     * Queried on each software-update-database event; when it yields false, that update is not
     * logged.
     */
    private final Supplier<Boolean> hasSwupDb;

    /**
     * Looked up by name in the global registry, so these are the same meters PmsEventCounters
     * reads through Metrics.globalRegistry.
     */
    private final Counter registeredHostsCounter = Metrics.counter("new.registered.hosts");
    private final Counter pendingHostsCounter = Metrics.counter("new.pending.hosts");
    private final Counter securityAlertsCounter = Metrics.counter("security.alerts");

    public PmsEventListeners(PmsEventLogService eventLogService, ScheduledExecutorService executorService,
                             PmsEventLogUnmanagedHosts pmsEventLogUnmanagedHosts,
                             Supplier<Boolean> hasSwupDb) {
        this.eventLogService = eventLogService;
        this.executorService = executorService;
        this.pmsEventLogUnmanagedHosts = pmsEventLogUnmanagedHosts;
        this.hasSwupDb = hasSwupDb;
    }

    @EventListener(UnmanagedHostsCountChangeEvent.class)
    public void unmanagedHostsCountChanged() {
        // Acts only as a trigger: the event payload is not read, and the recount runs
        // asynchronously on the executor.
        executorService.submit(pmsEventLogUnmanagedHosts::countChanged);
    }

    @EventListener
    public void pendingHostsSynchronized(NewHostsRegisteredAfterAdSyncEvent event) {
        // Adds the event's whole count to the registered-hosts counter in one step.
        registeredHostsCounter.increment(event.getCount());
    }

    @EventListener
    public void securityAlertsInserted(RecentAlertsCacheEvent event) {
        List<NewAlert> newAlerts = event.getNewAlerts();
        // A null list counts nothing. Only alerts with severity SECURITY_ALERT count, one
        // increment per alert.
        if (newAlerts != null) {
            newAlerts.stream()
                    .filter(newAlert -> newAlert.getAlert().getSeverity() == Severity.SECURITY_ALERT)
                    .forEach(newAlert -> securityAlertsCounter.increment());
        }
    }

    @EventListener
    public void newHostsAdded(DomainsAddedEvent event) {
        // Only Host domains are counted; a host with a parent counts as registered, and one
        // without a parent counts as pending.
        event.getDomains()
                .stream()
                .filter(Host.class::isInstance)
                .map(Host.class::cast)
                .forEach(host -> {
                    if (host.getParent() != null) {
                        registeredHostsCounter.increment();
                    } else {
                        pendingHostsCounter.increment();
                    }
                });
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.domain.DomainTree.importPending(..)) && args(moveDomains)")
    public void importPendingHosts(MoveDomains moveDomains) {
        // Runs only when importPending returns normally, and sums the host-id arrays over all
        // target parents; for example, {1:[5,6], 2:[7]} adds 3 to registered hosts.
        Map<Long, long[]> parentDomainIdsToDomainIds = moveDomains.getNewParentDomainIdsToDomainIds();
        int totalHosts = parentDomainIdsToDomainIds.values()
                .stream()
                .mapToInt(hostIds -> hostIds.length)
                .sum();
        registeredHostsCounter.increment(totalHosts);
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.monitoring.UserActivityLogger.adminStartedConsole(..) )")
    public void adminLogin() {
        // Opening the console is logged as an admin login only for users holding ROLE_ADMIN. The
        // save is submitted to the executor, so a failure there is captured in the returned future
        // and does not reach the console call.
        AuthUtils.getAuthenticatedUser().ifPresent(user -> {
            if (user.getAuthorities().contains(ADMIN_ROLE)) {
                executorService.submit(() -> eventLogService.saveEvent(
                        PmsEventType.ADMIN_LOGIN,
                        FCollections.asMap(FCollections.entry("name", user.getUsername()))
                ));
            }
        });
    }

    @AfterReturning(pointcut = "execution(* com.telteno.fspms.api.policy.Policies.distribute(..) )")
    public void policiesDistributed() {
        // Records the distributing user's name after Policies.distribute returns; with no
        // authenticated user, no event is saved.
        AuthUtils.getAuthenticatedUser().ifPresent(user -> executorService.submit(() -> eventLogService.saveEvent(
                PmsEventType.POLICY_DISTRIBUTED,
                FCollections.asMap(FCollections.entry("name", user.getUsername()))
        )));
    }

    @EventListener
    public void onVirusDefinitionsUpdated(VirusDefinitionsUpdatedEvent event) {
        // Only valid updates are logged, and the version string and name of the update go into the
        // event attributes.
        if (event.isValid()) {
            DbUpdate dbUpdate = event.getDbUpdate();
            eventLogService.saveEvent(
                    PmsEventType.VIRUS_DEFINITIONS_UPDATED,
                    FCollections.asMap(FCollections.entry("version", dbUpdate.getVersionString()),
                            FCollections.entry("name", dbUpdate.getName()))
            );
        }
    }

    @EventListener
    public void onSwupDbUpdated(SwupDbUpdatedEvent event) {
        if (hasSwupDb.get()) {
            eventLogService.saveEvent(
                    PmsEventType.SWUP_DB_UPDATED,
                    PmsEventType.getAttributes("releaseDate", event.getReleaseDate())
            );
        }
    }
}
