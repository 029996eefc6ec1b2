/*
 * Publishes existing service beans to remote callers over HTTP, with one exporter bean per service
 * interface. Each @Bean method gets an implementation from the Spring context by its interface
 * type and wraps it in a StreamHttpInvokerServiceExporter. It then registers that wrapper under a
 * bean name that is a URL path of the form /fspms/remoting/<InterfaceSimpleName>. The exporters
 * share no state with each other: each holds one service reference and one interface. Spring
 * builds them while creating the context, so every injected service must be resolvable by then.
 * The private generic helper at the end performs the same two assignments in a single call.
 */
package com.telteno.fspms.webjetty

import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter
import com.telteno.fsa.ad.ldap.LdapDirectoryService
import com.telteno.fspms.api.FspmsInstanceInfo
import com.telteno.fspms.api.adrules.AdRules
import com.telteno.fspms.api.adrules.AdRulesRunner
import com.telteno.fspms.api.adrules.AdRulesSchedulingConfiguration
import com.telteno.fspms.api.adrules.UnmanagedHostsReadOnlyStorage
import com.telteno.fspms.api.app.ApplicationService
import com.telteno.fspms.api.dbupdate.DbUpdateService
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.OnlineHosts
import com.telteno.fspms.api.domain.rule.ImportRules
import com.telteno.fspms.api.feature.FeatureService
import com.telteno.fspms.api.fsdiag.FsdiagReportReadOnlyStorage
import com.telteno.fspms.api.hostmessage.HostMessageService
import com.telteno.fspms.api.installation.InstallationPackages
import com.telteno.fspms.api.installation.InstallationReportService
import com.telteno.fspms.api.installation.PolicyBasedInstallations
import com.telteno.fspms.api.installation.ProductStatistics
import com.telteno.fspms.api.keys.ManagementKeys
import com.telteno.fspms.api.mail.EmailAlertService
import com.telteno.fspms.api.mib.MibService
import com.telteno.fspms.api.mib.MibVersionService
import com.telteno.fspms.api.monitoring.CpuLoadService
import com.telteno.fspms.api.monitoring.NetworkMetricsService
import com.telteno.fspms.api.monitoring.RecentAlertHostService
import com.telteno.fspms.api.monitoring.ServerDiskSpaceService
import com.telteno.fspms.api.monitoring.ServerLoadService
import com.telteno.fspms.api.monitoring.UserActivityLogger
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService
import com.telteno.fspms.api.monitoring.feature.FeatureStatusService
import com.telteno.fspms.api.operations.OperationService
import com.telteno.fspms.api.policy.Policies
import com.telteno.fspms.api.policy.PolicyService
import com.telteno.fspms.api.policy.changes.PolicyChangesDiscoverer
import com.telteno.fspms.api.quarantine.LocalQuarantineService
import com.telteno.fspms.api.quarantine.QuarantineService
import com.telteno.fspms.api.registration.RegistrationService
import com.telteno.fspms.api.reporting.ScheduledReportsConfigurationService
import com.telteno.fspms.api.serial.SerialNumberService
import com.telteno.fspms.api.serverconfig.ServerConfiguration
import com.telteno.fspms.api.settings.schema.SchemaService
import com.telteno.fspms.api.status.KeepCachedOidsService
import com.telteno.fspms.api.su.SoftwareUpdateCacheService
import com.telteno.fspms.api.su.SoftwareUpdateOperationService
import com.telteno.fspms.api.su.SoftwareUpdateService
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService
import com.telteno.fspms.api.syslog.SyslogAlertService
import com.telteno.fspms.api.upgrades.UpgradeService
import com.telteno.fspms.api.users.UserPreferencesService
import com.telteno.fspms.api.users.UserService

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class FspmsServletServicesConfiguration {

    /**
     * Spring's BeanNameUrlHandlerMapping treats bean names that start with a slash as request
     * paths. This string, not the method name, therefore decides where the exporter is reachable.
     * In every entry of this class the path ends with the simple name of the exported interface,
     * UserService here, so a caller can derive the path from the interface alone.
     */
    @Bean(name = ["/fspms/remoting/UserService"])
    fun userService(userService: UserService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        // Inside apply, service is the exporter's own property and receives the injected
        // implementation. The apply block then returns the configured exporter itself as the bean.
        service = userService
        // This call names the type that remote callers are written against. The injected object
        // satisfies it by construction, because Spring resolved the parameter as that same type.
        setServiceInterface(UserService::class.java)
    }

    /**
     * The parameter is resolved by type. If no FspmsInstanceInfo bean exists, or several exist
     * with no primary, startup of the context fails and none of these endpoints come up.
     */
    @Bean(name = ["/fspms/remoting/FspmsInstanceInfo"])
    fun fspmsInstanceInfo(fspmsInstanceInfo: FspmsInstanceInfo): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = fspmsInstanceInfo
        setServiceInterface(FspmsInstanceInfo::class.java)
    }

    @Bean(name = ["/fspms/remoting/SerialNumberService"])
    fun serialNumberService(serialNumberService: SerialNumberService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = serialNumberService
        setServiceInterface(SerialNumberService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ManagementKeys"])
    fun managementKeys(managementKeys: ManagementKeys): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = managementKeys
        setServiceInterface(ManagementKeys::class.java)
    }

    @Bean(name = ["/fspms/remoting/DomainTree"])
    fun domainTree(domainTree: DomainTree): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = domainTree
        setServiceInterface(DomainTree::class.java)
    }

    /**
     * MibService and MibVersionService further down are exported separately. A client must target
     * the path that matches the interface it calls, because each exporter dispatches only to its
     * own service.
     */
    @Bean(name = ["/fspms/remoting/MibService"])
    fun mibService(mibService: MibService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = mibService
        setServiceInterface(MibService::class.java)
    }

    @Bean(name = ["/fspms/remoting/SchemaService"])
    fun schemaService(schemaService: SchemaService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = schemaService
        setServiceInterface(SchemaService::class.java)
    }

    @Bean(name = ["/fspms/remoting/MibVersionService"])
    fun mibVersionService(mibVersionService: MibVersionService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = mibVersionService
        setServiceInterface(MibVersionService::class.java)
    }

    /**
     * Policies and the PolicyService entry below are two interfaces with two paths and two
     * exporters, even though their names are close.
     */
    @Bean(name = ["/fspms/remoting/Policies"])
    fun policies(policies: Policies): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = policies
        setServiceInterface(Policies::class.java)
    }

    @Bean(name = ["/fspms/remoting/PolicyService"])
    fun policyService(policyService: PolicyService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = policyService
        setServiceInterface(PolicyService::class.java)
    }

    /**
     * Exported like the rest: one path, one injected implementation, one interface.
     */
    @Bean(name = ["/fspms/remoting/PolicyChangesDiscoverer"])
    fun policyChangesDiscoverer(policyChangesDiscoverer: PolicyChangesDiscoverer): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = policyChangesDiscoverer
        setServiceInterface(PolicyChangesDiscoverer::class.java)
    }

    /**
     * The AdRules group that starts here (AdRules, AdRulesRunner, AdRulesSchedulingConfiguration,
     * UnmanagedHostsReadOnlyStorage) produces four independent endpoints. Removing one bean method
     * removes only that path.
     */
    @Bean(name = ["/fspms/remoting/AdRules"])
    fun adRules(adRules: AdRules): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = adRules
        setServiceInterface(AdRules::class.java)
    }

    @Bean(name = ["/fspms/remoting/AdRulesRunner"])
    fun adRulesRunner(adRulesRunner: AdRulesRunner): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = adRulesRunner
        setServiceInterface(AdRulesRunner::class.java)
    }

    @Bean(name = ["/fspms/remoting/AdRulesSchedulingConfiguration"])
    fun adRulesSchedulingConfiguration(adRulesSchedulingConfiguration: AdRulesSchedulingConfiguration): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = adRulesSchedulingConfiguration
        setServiceInterface(AdRulesSchedulingConfiguration::class.java)
    }

    /**
     * The method and its parameter are named unmanagedHostsStorage, while the path keeps the full
     * interface name. Renaming the Kotlin method leaves the URL unchanged, but editing this string
     * moves the endpoint.
     */
    @Bean(name = ["/fspms/remoting/UnmanagedHostsReadOnlyStorage"])
    fun unmanagedHostsStorage(unmanagedHostsStorage: UnmanagedHostsReadOnlyStorage): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        // The exported type is the read-only storage interface, so remote callers are typed
        // against it rather than against any wider type the implementing bean may have.
        service = unmanagedHostsStorage
        setServiceInterface(UnmanagedHostsReadOnlyStorage::class.java)
    }

    @Bean(name = ["/fspms/remoting/OnlineHosts"])
    fun onlineHosts(onlineHosts: OnlineHosts): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = onlineHosts
        setServiceInterface(OnlineHosts::class.java)
    }

    @Bean(name = ["/fspms/remoting/RegistrationService"])
    fun registrationService(registrationService: RegistrationService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = registrationService
        setServiceInterface(RegistrationService::class.java)
    }

    /**
     * DbUpdateService and the SoftwareUpdatesDbUpdateService entry below are injected by their own
     * distinct types, each at its own path.
     */
    @Bean(name = ["/fspms/remoting/DbUpdateService"])
    fun dbUpdateService(dbUpdateService: DbUpdateService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = dbUpdateService
        setServiceInterface(DbUpdateService::class.java)
    }

    @Bean(name = ["/fspms/remoting/SoftwareUpdatesDbUpdateService"])
    fun softwareUpdatesDbUpdateService(softwareUpdatesDbUpdateService: SoftwareUpdatesDbUpdateService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = softwareUpdatesDbUpdateService
        setServiceInterface(SoftwareUpdatesDbUpdateService::class.java)
    }

    @Bean(name = ["/fspms/remoting/HostMessageService"])
    fun hostMessageService(hostMessageService: HostMessageService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = hostMessageService
        setServiceInterface(HostMessageService::class.java)
    }

    /**
     * The software update entries are spread across this class: SoftwareUpdateService and
     * SoftwareUpdateOperationService here, and SoftwareUpdateCacheService further down. Each one
     * still gets its own exporter.
     */
    @Bean(name = ["/fspms/remoting/SoftwareUpdateService"])
    fun softwareUpdateService(softwareUpdateService: SoftwareUpdateService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = softwareUpdateService
        setServiceInterface(SoftwareUpdateService::class.java)
    }

    @Bean(name = ["/fspms/remoting/SoftwareUpdateOperationService"])
    fun softwareUpdateOperationService(softwareUpdateOperationService: SoftwareUpdateOperationService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = softwareUpdateOperationService
        setServiceInterface(SoftwareUpdateOperationService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ProductStatistics"])
    fun productStatistics(productStatistics: ProductStatistics): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = productStatistics
        setServiceInterface(ProductStatistics::class.java)
    }

    @Bean(name = ["/fspms/remoting/FeatureService"])
    fun featureService(featureService: FeatureService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = featureService
        setServiceInterface(FeatureService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ImportRules"])
    fun importRules(importRules: ImportRules): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = importRules
        setServiceInterface(ImportRules::class.java)
    }

    @Bean(name = ["/fspms/remoting/InstallationPackages"])
    fun installationPackages(installationPackages: InstallationPackages): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = installationPackages
        setServiceInterface(InstallationPackages::class.java)
    }

    @Bean(name = ["/fspms/remoting/PolicyBasedInstallations"])
    fun policyBasedInstallations(policyBasedInstallations: PolicyBasedInstallations): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = policyBasedInstallations
        setServiceInterface(PolicyBasedInstallations::class.java)
    }

    /**
     * The two alert services, syslog and email, are exported side by side, each under its
     * interface name.
     */
    @Bean(name = ["/fspms/remoting/SyslogAlertService"])
    fun syslogAlertService(syslogAlertService: SyslogAlertService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = syslogAlertService
        setServiceInterface(SyslogAlertService::class.java)
    }

    @Bean(name = ["/fspms/remoting/EmailAlertService"])
    fun emailAlertService(emailAlertService: EmailAlertService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = emailAlertService
        setServiceInterface(EmailAlertService::class.java)
    }

    @Bean(name = ["/fspms/remoting/OperationService"])
    fun operationService(operationService: OperationService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = operationService
        setServiceInterface(OperationService::class.java)
    }

    /**
     * Like the unmanaged hosts entry, the method name is shortened to fsdiagReportStorage while
     * the path keeps FsdiagReportReadOnlyStorage.
     */
    @Bean(name = ["/fspms/remoting/FsdiagReportReadOnlyStorage"])
    fun fsdiagReportStorage(fsdiagReportStorage: FsdiagReportReadOnlyStorage): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = fsdiagReportStorage
        setServiceInterface(FsdiagReportReadOnlyStorage::class.java)
    }

    @Bean(name = ["/fspms/remoting/QuarantineService"])
    fun quarantineService(quarantineService: QuarantineService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = quarantineService
        setServiceInterface(QuarantineService::class.java)
    }

    /**
     * Injection is by LocalQuarantineService, so this endpoint is served by whichever bean has
     * that type, independently of the bean behind the QuarantineService path above.
     */
    @Bean(name = ["/fspms/remoting/LocalQuarantineService"])
    fun quarantineService(localQuarantineService: LocalQuarantineService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = localQuarantineService
        setServiceInterface(LocalQuarantineService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ApplicationService"])
    fun applicationService(applicationService: ApplicationService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = applicationService
        setServiceInterface(ApplicationService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ServerConfiguration"])
    fun serverConfiguration(serverConfiguration: ServerConfiguration): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = serverConfiguration
        setServiceInterface(ServerConfiguration::class.java)
    }

    @Bean(name = ["/fspms/remoting/InstallationReportService"])
    fun installationReportService(installationReportService: InstallationReportService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = installationReportService
        setServiceInterface(InstallationReportService::class.java)
    }

    /**
     * The method name softwareUpdaterCacheConfig does not match the interface
     * SoftwareUpdateCacheService. Only the path string and the interface given on the lines below
     * decide what is exported.
     */
    @Bean(name = ["/fspms/remoting/SoftwareUpdateCacheService"])
    fun softwareUpdaterCacheConfig(softwareUpdaterCacheConfig: SoftwareUpdateCacheService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = softwareUpdaterCacheConfig
        setServiceInterface(SoftwareUpdateCacheService::class.java)
    }

    @Bean(name = ["/fspms/remoting/KeepCachedOidsService"])
    fun keepCachedOidsService(keepCachedOidsService: KeepCachedOidsService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = keepCachedOidsService
        setServiceInterface(KeepCachedOidsService::class.java)
    }

    @Bean(name = ["/fspms/remoting/UpgradeService"])
    fun upgradeService(upgradeService: UpgradeService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = upgradeService
        setServiceInterface(UpgradeService::class.java)
    }

    /**
     * LdapDirectoryService comes from a different package than the other interfaces but is wired
     * the same way, so its implementation must also be a bean in this context.
     */
    @Bean(name = ["/fspms/remoting/LdapDirectoryService"])
    fun ldapDirectoryService(ldapDirectoryService: LdapDirectoryService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = ldapDirectoryService
        setServiceInterface(LdapDirectoryService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ScheduledReportsConfigurationService"])
    fun scheduledReportsConfigurationService(scheduledReportsConfigurationService: ScheduledReportsConfigurationService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = scheduledReportsConfigurationService
        setServiceInterface(ScheduledReportsConfigurationService::class.java)
    }

    @Bean(name = ["/fspms/remoting/CpuLoadService"])
    fun cpuLoadService(cpuLoadService: CpuLoadService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = cpuLoadService
        setServiceInterface(CpuLoadService::class.java)
    }

    @Bean(name = ["/fspms/remoting/FeatureStatusService"])
    fun featureStatusService(featureStatusService: FeatureStatusService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = featureStatusService
        setServiceInterface(FeatureStatusService::class.java)
    }

    @Bean(name = ["/fspms/remoting/NetworkMetricsService"])
    fun networkMetricsService(networkMetricsService: NetworkMetricsService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = networkMetricsService
        setServiceInterface(NetworkMetricsService::class.java)
    }

    @Bean(name = ["/fspms/remoting/UserPreferencesService"])
    fun userPreferencesService(userPreferencesService: UserPreferencesService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = userPreferencesService
        setServiceInterface(UserPreferencesService::class.java)
    }

    /**
     * Any exported interface's method arguments and return values travel over HTTP, so they must
     * be serializable by whatever format the exporter uses.
     */
    @Bean(name = ["/fspms/remoting/PmsEventLogService"])
    fun pmsEventLogService(pmsEventLogService: PmsEventLogService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = pmsEventLogService
        setServiceInterface(PmsEventLogService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ServerDiskSpaceService"])
    fun serverDiskSpaceService(serverDiskSpaceService: ServerDiskSpaceService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = serverDiskSpaceService
        setServiceInterface(ServerDiskSpaceService::class.java)
    }

    @Bean(name = ["/fspms/remoting/ServerLoadService"])
    fun serverLoadService(serverLoadService: ServerLoadService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = serverLoadService
        setServiceInterface(ServerLoadService::class.java)
    }

    /**
     * Exported like the other monitoring entries, under the same prefix and naming pattern.
     */
    @Bean(name = ["/fspms/remoting/UserActivityLogger"])
    fun userActivityLogger(userActivityLogger: UserActivityLogger): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = userActivityLogger
        setServiceInterface(UserActivityLogger::class.java)
    }

    /**
     * The parameter name recentAlertHostCache plays no part in normal injection, which goes by the
     * RecentAlertHostService type. Spring falls back to the parameter name only when more than one
     * candidate of that type exists.
     */
    @Bean(name = ["/fspms/remoting/RecentAlertHostService"])
    fun recentAlertHostCache(recentAlertHostCache: RecentAlertHostService): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        service = recentAlertHostCache
        setServiceInterface(RecentAlertHostService::class.java)
    }

    // Exports the bean over HTTP invoker, using the reified type as the remote interface
    private inline fun <reified T : Any> createServiceExporter(serviceBean: T): StreamHttpInvokerServiceExporter = StreamHttpInvokerServiceExporter().apply {
        // The parameter is deliberately not called service. Inside apply, a local named service
        // would shadow the exporter's property, and the assignment would then target the read-only
        // parameter instead of the exporter.
        service = serviceBean
        // Because the function is inline with a reified T, T::class.java is fixed at each call
        // site from the argument's static type. It must therefore be called with a value typed as
        // the interface, for example createServiceExporter<UserService>(userService). A value
        // typed as a concrete class would make that class the exported type. The property syntax
        // here calls the same setServiceInterface setter that the explicit methods use.
        serviceInterface = T::class.java
    }
}
