/*
 * Builds the upstream statistics pipeline: one XML-backed Config is shared by a Scheduler and an
 * FspmCollector, and the collector is also handed the list of items it reports. That list comes
 * from a supplier which, on each call, creates new entries pairing a report key with a value or a
 * feature-usage check. The checks draw on database access, OID lookups, policies, system
 * properties and platform values. The scheduler also receives the RegistrationUpdater bean, and
 * RegistrationConfig passes an injected FspmCollector to that updater.
 */
package com.telteno.fspms.config;

import com.telteno.common.db.init.DbType;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.alerts.CustomForwardingService;
import com.telteno.fspms.api.mail.EmailAlertService;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.su.SoftwareUpdateCacheService;
import com.telteno.fspms.api.syslog.SyslogAlertService;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.registration.RegistrationUpdater;
import com.telteno.fspms.statistics.collector.DatabasePropertiesValue;
import com.telteno.fspms.statistics.collector.DtCustomizationValue;
import com.telteno.fspms.statistics.collector.FspmCollector;
import com.telteno.fspms.statistics.collector.FspmVersionValue;
import com.telteno.fspms.statistics.collector.GnomeVersionValue;
import com.telteno.fspms.statistics.collector.ItemEntry;
import com.telteno.fspms.statistics.collector.ItemValue;
import com.telteno.fspms.statistics.collector.Kde4VersionValue;
import com.telteno.fspms.statistics.collector.KdeVersionValue;
import com.telteno.fspms.statistics.collector.PmsPropertyValue;
import com.telteno.fspms.statistics.collector.PolicyItemEntry;
import com.telteno.fspms.statistics.collector.PushNotificationItemEntry;
import com.telteno.fspms.statistics.collector.SimpleItemEntry;
import com.telteno.fspms.statistics.collector.SoftwareUpdaterUsageEntry;
import com.telteno.fspms.statistics.collector.SystemPropertyValue;
import com.telteno.fspms.statistics.collector.XVersionValue;
import com.telteno.fspms.statistics.collector.features.AdRulesFeature;
import com.telteno.fspms.statistics.collector.features.AdUserFeature;
import com.telteno.fspms.statistics.collector.features.DataMiningFeature;
import com.telteno.fspms.statistics.collector.features.DatabaseBackupFeature;
import com.telteno.fspms.statistics.collector.features.DeviceControlFeature;
import com.telteno.fspms.statistics.collector.features.EmailingAlertsFeature;
import com.telteno.fspms.statistics.collector.features.PmFeature;
import com.telteno.fspms.statistics.collector.features.ProxyingSoftwareUpdatesFeature;
import com.telteno.fspms.statistics.collector.features.ScheduledReportingFeature;
import com.telteno.fspms.statistics.collector.features.SettingNoteFeature;
import com.telteno.fspms.statistics.collector.features.StatusRecentUsageBasedFeature;
import com.telteno.fspms.statistics.collector.features.StatusValueBasedFeature;
import com.telteno.fspms.statistics.collector.features.SyslogForwardingFeature;
import com.telteno.fspms.statistics.collector.features.policy.PolicyBasedFeature;
import com.telteno.fspms.statistics.collector.features.policy.SettingDisabledValueResolver;
import com.telteno.fspms.statistics.config.Config;
import com.telteno.fspms.statistics.config.XmlConfig;
import com.telteno.fspms.statistics.scheduler.Scheduler;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Random;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.commons.exec.Executor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
@Import(PlatformStatisticsConfig.class)
public class UpstreamStatisticsConfig {
    @Bean
    public Config upstreamStatisticsConfig() {
        return new XmlConfig();
    }

    @Bean
    public Scheduler upstreamStatisticsSendingScheduler(
            final DbOperations dbOperations,
            final TimeSource timeSource,
            final RegistrationUpdater registrationUpdater) {
        // Each scheduler gets a new Random of its own. Its config comes from
        // upstreamStatisticsConfig(), which is the shared singleton and not a second XmlConfig.
        return new Scheduler(
                dbOperations,
                upstreamStatisticsConfig(),
                timeSource,
                new Random(),
                registrationUpdater
        );
    }

    /**
     * Singleton scope with a class-based proxy: injection points of type FspmCollector receive a
     * generated subclass that forwards each call to the real bean, which requires FspmCollector to
     * be subclassable. The seven ItemValue parameters share one type. When several beans of a type
     * exist, Spring falls back to matching the parameter name against bean names, so renaming a
     * parameter can change which value is injected.
     */
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public FspmCollector upstreamStatisticsCollector(
            final DbType dbType,
            final DbOperations dbOperations,
            final DataSource dataSource,
            final TimeSource timeSource,
            final OidRepository oidRepository,
            final SyslogAlertService syslogAlertService,
            final EmailAlertService emailAlertService,
            final Policies policies,
            final DomainTreeRepository domainTreeRepository,
            final Supplier<Mibs> mibsSupplier,
            final SoftwareUpdateCacheService softwareUpdateCacheService,
            final CustomForwardingService forwardingService,
            final Executor linuxUtilsExecutor,
            final ItemValue platformIdValue,
            final ItemValue platformVersionValue,
            final ItemValue platformTypeValue,
            final ItemValue platformTypeExtendedValue,
            final ItemValue platformServicePackValue,
            final ItemValue platformArchitectureValue,
            final ItemValue platformDistroValue
    ) {
        // A lambda, not a list: each get() builds a new list with new value and feature objects
        // around the captured beans, and calls oidRepository.getOidDictionary() again. Most
        // entries are SimpleItemEntry key-value pairs, while the policy, push notification and
        // software updater entries are ItemEntry types of their own. StatusValueBasedFeature takes
        // an OID string followed by one or more value strings. The two emailing entries differ
        // only in their key and boolean flag. The 64bit check uses "64".equals, so a missing
        // sun.arch.data.model property yields false.
        final Supplier<Iterable<ItemEntry>> generalItems = () -> Arrays.asList(
                SimpleItemEntry.entry("fspm.version", new FspmVersionValue()),
                SimpleItemEntry.entry("dt", new DtCustomizationValue()),
                SimpleItemEntry.entry("fspm.wr.enabled", new SystemPropertyValue("webReportingEnabled")),
                SimpleItemEntry.entry("fspm.pmc.installedWithPms.version", new SystemPropertyValue("fspmc.version")),
                SimpleItemEntry.entry("fspm.pms.previousVersion", new SystemPropertyValue("fspms.previousVersion")),
                SimpleItemEntry.entry("fspm.pms.firstInstallationTime", new SystemPropertyValue("fspms.firstInstallationTime")),
                SimpleItemEntry.entry("fspm.pms.installationTime", new SystemPropertyValue("fspms.installationTime")),
                SimpleItemEntry.entry("fspms.db.created.withVersion", new PmsPropertyValue(dbOperations, "fspms.db.created.withVersion")),
                SimpleItemEntry.entry("fspms.db.created.on", new PmsPropertyValue(dbOperations, "fspms.db.created.on")),
                SimpleItemEntry.entry("fspm.db.properties", new DatabasePropertiesValue(dbType, dbOperations, dataSource)),
                SimpleItemEntry.entry("fspm.platform", platformIdValue),
                SimpleItemEntry.entry("fspm.platform.version", platformVersionValue),
                SimpleItemEntry.entry("fspm.platform.type", platformTypeValue),
                SimpleItemEntry.entry("fspm.platform.typeExtended", platformTypeExtendedValue),
                SimpleItemEntry.entry("fspm.platform.servicePackVersion", platformServicePackValue),
                SimpleItemEntry.entry("fspm.platform.arch", platformArchitectureValue),
                SimpleItemEntry.entry("fspm.platform.distro.description", platformDistroValue),
                SimpleItemEntry.entry("fspm.platform.distro.x.version", new XVersionValue(linuxUtilsExecutor)),
                SimpleItemEntry.entry("fspm.platform.distro.kde.version", new KdeVersionValue(linuxUtilsExecutor)),
                SimpleItemEntry.entry("fspm.platform.distro.kde4.version", new Kde4VersionValue(linuxUtilsExecutor)),
                SimpleItemEntry.entry("fspm.platform.distro.gnome.version", new GnomeVersionValue(linuxUtilsExecutor)),
                SimpleItemEntry.entry("fspm.featureUsage.syslogForwarding", new SyslogForwardingFeature(syslogAlertService, forwardingService)),
                SimpleItemEntry.entry("fspm.featureUsage.mySql", (PmFeature)() -> dbType.equals(DbType.MYSQL)),
                SimpleItemEntry.entry("fspm.featureUsage.emailingServerAlerts", new EmailingAlertsFeature(emailAlertService, forwardingService, true)),
                SimpleItemEntry.entry("fspm.featureUsage.emailingHostAlerts", new EmailingAlertsFeature(emailAlertService, forwardingService, false)),
                SimpleItemEntry.entry("fspm.featureUsage.scheduledReporting", new ScheduledReportingFeature(dbOperations, timeSource)),
                SimpleItemEntry.entry("fspm.featureUsage.databaseBackup", new DatabaseBackupFeature(dbOperations, timeSource)),
                SimpleItemEntry.entry("fspm.featureUsage.adSynchronizationRules", AdRulesFeature.synchronizationRules(dbOperations, timeSource)),
                SimpleItemEntry.entry("fspm.featureUsage.adNotificationRules", AdRulesFeature.notificationRules(dbOperations, timeSource)),
                SimpleItemEntry.entry("fspm.featureUsage.wtsContentBlocking", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.12.2.114.100", "1", "2")),
                SimpleItemEntry.entry("fspm.featureUsage.wtsContentScanning", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.12.2.114.110", "1", "2", "3")),
                SimpleItemEntry.entry("fspm.featureUsage.bpWebContentControl", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.61.2.40.10", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.bpConnectionControl", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.61.2.30.10", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.softwareUpdater", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.59.2.10", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.realTimeScanning", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.12.2.111.10", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.firewall", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.25.2.10.20", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.applicationControl", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.25.2.20.1", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.securityCloud", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.57.2.20", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.browsingProtection", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.61.2.15", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.deepGuard", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.53.2.110", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.dataGuard", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.53.2.400.10.10", "1")),
                SimpleItemEntry.entry("fspm.featureUsage.dataGuard.restrictedAccess", new StatusValueBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.53.2.400.10.20", "1")),
                new PolicyItemEntry(
                        dbOperations, policies,
                        ImmutableMap.of(
                                "fspm.featureUsage.auaNeighborcastClient", new PolicyBasedFeature(domainTreeRepository, mibsSupplier, "1", "1.3.6.1.4.1.2213.42.1.11.60.10"),
                                "fspm.featureUsage.auaNeighborcastServer", new PolicyBasedFeature(domainTreeRepository, mibsSupplier, "1", "1.3.6.1.4.1.2213.42.1.11.60.20"),
                                "fspm.featureUsage.deviceControl", new DeviceControlFeature(domainTreeRepository, mibsSupplier),
                                "fspm.featureUsage.switchingToHttpHostCommunicationProtocol", new PolicyBasedFeature(domainTreeRepository, mibsSupplier, "1", "1.3.6.1.4.1.2213.11.1.14.4.2.16"),
                                "fspm.featureUsage.uninstallationPassword", new PolicyBasedFeature(new SettingDisabledValueResolver(domainTreeRepository, mibsSupplier, "1.3.6.1.4.1.2213.11.1.13.12", ""))
                        )
                ),
                SimpleItemEntry.entry("fspm.featureUsage.softwareUpdaterInstallation", new StatusRecentUsageBasedFeature(dbOperations, oidRepository, "1.3.6.1.4.1.2213.59.2.30.10")),
                new PushNotificationItemEntry(dbOperations, policies, domainTreeRepository, mibsSupplier),
                SimpleItemEntry.entry("fspm.featureUsage.settingNotes", new SettingNoteFeature(dbOperations)),
                SimpleItemEntry.entry("fspm.featureUsage.proxyingSoftwareUpdates", new ProxyingSoftwareUpdatesFeature(softwareUpdateCacheService)),
                SimpleItemEntry.entry("fspm.featureUsage.64bit", (PmFeature) () -> "64".equals(System.getProperty("sun.arch.data.model"))),
                SimpleItemEntry.entry("fspm.featureUsage.activeDirectoryUsers", new AdUserFeature(dbOperations)),
                SimpleItemEntry.entry("fspm.featureUsage.rdr", new StatusValueBasedFeature(dbOperations, oidRepository, "status.windows.sensor.connected", "true")),
                SimpleItemEntry.entry("fspm.featureUsage.dataMining", new DataMiningFeature(dbOperations)),
                new SoftwareUpdaterUsageEntry(dbOperations, oidRepository.getOidDictionary())
        );

        // The collector shares DbOperations, OidRepository and TimeSource with the features and
        // receives the same config as the scheduler. generalItems is passed unevaluated, so the
        // entries are constructed only when get() is called. Errors from their constructors
        // surface at that point and not at startup, for example Guava's ImmutableMap.of throwing
        // IllegalArgumentException on a duplicate key.
        return new FspmCollector(
                dbOperations,
                oidRepository,
                upstreamStatisticsConfig(),
                timeSource,
                generalItems
        );
    }
}
