/*
 * Runs the disconnected-host auto-removal in a child Spring context built on the shared server's
 * context, the way the server starts it: on its scheduler, with transactions and security
 * advisors. Two hosts are added under a one-hour disconnection age and a one-hour removal delay.
 * One host last connected three hours ago and the other a minute ago. The job is started once with
 * auto-removal off and once with it on, and only the second run removes the stale host.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.commons.java.spring.transaction.RollbackTransactionsOnAnyException;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.config.CommonXmlDbUpdateConfig;
import com.telteno.fspms.domain.DomainTreeImpl;
import com.telteno.fspms.security.SecuredAdvisor;
import com.telteno.fspms.security.SecurityValidator;
import com.telteno.fspms.security.UserOwnsDomainsAdvisor;
import com.telteno.fspms.service.domain.autoremoval.DisconnectedHostsRemover;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Auto-removal of disconnected hosts as the server starts it: on its scheduler, with its security checks.
 */
class DisconnectedHostsRemoverTest {

    private final AlertServer server = AlertServer.get();
    private final DomainTree tree = server.bean(DomainTree.class);

    @Test
    void onlyHostsDisconnectedLongerThanTheRemovalPeriodAreRemovedAndOnlyWhenEnabled() throws Exception {
        long root = server.rootDomainId();
        long now = System.currentTimeMillis();
        // The settings and the adds run as the system user so the security advisors allow them.
        // The result is keyed by parent domain, so get(root) gives the new ids in the order the
        // hosts are listed.
        long[] ids = AuthUtils.getAsSystemUser(() -> {
            tree.setDisconnectionAge(TimeUnit.HOURS.toMillis(1));
            tree.setRemovalDelay(TimeUnit.HOURS.toMillis(1));
            // The stale host's 3 h without a connection is past both the 1 h disconnection age and
            // the 1 h removal delay; the recent host's 60 s is past neither.
            return tree.add(new AddDomains(Map.of(root, List.of(
                    Host.host().name("stale").identity("stale-uid").lastConnectionTime(now - TimeUnit.HOURS.toMillis(3)).build(),
                    Host.host().name("recent").identity("recent-uid").lastConnectionTime(now - 60_000L).build()))));
        }).get(root);
        // The disabled run has to come first. The stale host must still be there afterwards to
        // show that nothing was removed.
        assertEquals(List.of(true, true), presentAfterStartingTheJob(false, ids));
        assertEquals(List.of(false, true), presentAfterStartingTheJob(true, ids));
    }

    private List<Boolean> presentAfterStartingTheJob(boolean autoremovalEnabled, long[] ids) throws Exception {
        // Switching the flag also needs the system user, for the same security checks as the
        // setup.
        AuthUtils.runAsSystemUser(() -> tree.setAutoremovalEnabled(autoremovalEnabled));
        // Closing the child context after each run disposes of its beans, so every call starts a
        // fresh job.
        try (AnnotationConfigApplicationContext job = new AnnotationConfigApplicationContext()) {
            // The parent context supplies the database and the other beans that the imported
            // classes depend on.
            job.setParent(server.context);
            job.register(AutoRemoval.class);
            job.refresh();
            // the job runs as it starts; the scheduler's one thread runs this empty task after it
            job.getBean(ScheduledExecutorService.class).submit(() -> { }).get(60, TimeUnit.SECONDS);
        }
        // ids[0] is the stale host and ids[1] the recent one; both lookups run in one system-user
        // call.
        return AuthUtils.getAsSystemUser(() -> List.of(tree.getDomain(ids[0]).isPresent(), tree.getDomain(ids[1]).isPresent()));
    }

    /**
     * A minimal wiring of the job. Aspect proxies and transaction management make the security
     * advisors and the rollback rule apply to the DomainTreeImpl calls that
     * DisconnectedHostsRemover makes.
     */
    @Configuration
    @EnableAspectJAutoProxy
    @EnableTransactionManagement
    @RollbackTransactionsOnAnyException
    @Import({SecuredAdvisor.class, UserOwnsDomainsAdvisor.class, SecurityValidator.class, DomainTreeImpl.class,
            DisconnectedHostsRemover.class})
    static class AutoRemoval {

        @Bean
        ScheduledExecutorService xmlDbUpdaterExecutor() {
            // Uses the same factory method as the server's configuration, so the job gets the same
            // single-threaded scheduler that the existing comment above relies on.
            return new CommonXmlDbUpdateConfig().xmlDbUpdaterExecutor();
        }
    }
}
