/*
 * Schedules the periodic refresh of the software-update XML database. Once started, a lifecycle
 * bean submits a protected task to a single-thread executor. The task runs at once, then again
 * each time suDbUpdatePeriod minutes have passed since the previous run ended. Each run switches
 * to FSPMS_USER and calls XmlDbUpdater.update only under integration tests or when hasSwupDb
 * reports true. A separate bean points the local file cache at the v93 directory under dataPath.
 */
package com.telteno.fspms.config;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.commons.java.spring.context.AutoShuttingDownScheduledExecutorService;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.PolicyManagerServer;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.XmlDbUpdater;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.concurrent.DelegatingSecurityContextScheduledExecutorService;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@Configuration
public class CommonXmlDbUpdateConfig {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());


    /**
     * Resolves to the swup/v93 subdirectory of the dataPath property; for example, dataPath /data
     * gives /data/swup/v93.
     */
    @Bean
    public LocalFileCache localFileCacheV93(@Value("${dataPath}/swup/v93") File swupLocalCache) {
        return new LocalFileCache(swupLocalCache);
    }

    @Bean
    public ScheduledExecutorService xmlDbUpdaterExecutor() {
        // The single thread runs updates one at a time; 10_000L is handed to the
        // auto-shutting-down wrapper together with the executor. Its tasks, @Scheduled methods
        // included, run as FSPMS_USER, since the scheduler thread has no security context of its own.
        SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
        securityContext.setAuthentication(AuthUtils.FSPMS_USER);
        return new AutoShuttingDownScheduledExecutorService(new DelegatingSecurityContextScheduledExecutorService(
                Executors.newSingleThreadScheduledExecutor(), securityContext), 10_000L);
    }

    @Bean
    public AbstractSmartLifecycle xmlDbUpdateJob(
            XmlDbUpdater xmlDbUpdater,
            Supplier<Boolean> hasSwupDb,
            @Value("#{systemProperties ['suDbUpdatePeriod'] ?: '240'}") int suDbUpdatePeriod
    ) {
        return new AbstractSmartLifecycle() {

            @Override
            protected void doStart() {
                // we need to make eager tasks protected, otherwise the whole periodic task will be
                // terminated
                Runnable protectedRunnable = ThreadUtils.protect(this::updateXmls, (thread, e) -> logger.error("Failed to update xml database.", e));
                // Inside a proxied @Configuration class, calling xmlDbUpdaterExecutor() returns
                // the singleton bean rather than building a new executor. An initial delay of 0
                // starts the first update immediately. A fixed delay counts from the end of each
                // run, so on the single thread one update never overlaps the next.
                xmlDbUpdaterExecutor().scheduleWithFixedDelay(protectedRunnable, 0, suDbUpdatePeriod, TimeUnit.MINUTES);
            }

            private void updateXmls() {
                SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> {
                    try {
                        // Under integration tests the update always runs. Otherwise hasSwupDb is
                        // consulted on every run, so a host that gains the software updater is
                        // picked up by the next run.
                        if (PolicyManagerServer.isStartedFromIntegrationTests() || hasSwupDb.get()) {
                            xmlDbUpdater.update();
                        }
                    } catch (Exception e) {
                        // Checked exceptions are wrapped so they can leave the Runnable given to
                        // runAs and reach the protect handler, which logs them.
                        throw new RuntimeException(e);
                    }
                });
            }
        };
    }
}
