/*
 * Maps alert type strings to a fixed description of each alert: which AlertData subclass carries
 * its payload, whether it counts as an infection, and what Severity it has. Each entry is an
 * immutable AlertDataMetaInfo value, and all entries sit in one read-only map on the companion
 * object, built once when the class is initialised. A caller looks up the dotted type string and
 * gets either the matching metadata or null for an unknown type. It can then use the Class to pick
 * the payload type, and read the flag and severity without inspecting the payload itself.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.hostmessage.alerts.exchange.ExchangeBaseAlert
import com.telteno.fspms.api.hostmessage.alerts.exchange.ExchangeInfectionAlert
import com.telteno.fspms.api.hostmessage.alerts.exchange.FailedToQuarantineMessage
import com.telteno.fspms.api.hostmessage.alerts.exchange.IncorrectAdminCredentials
import com.telteno.fspms.api.hostmessage.alerts.exchange.QuarantineStorageItemsExceeded
import com.telteno.fspms.api.hostmessage.alerts.exchange.QuarantineStorageSizeExceeded
import com.telteno.fspms.api.hostmessage.alerts.exchange.UnsafeUrlsDetected
import com.telteno.fspms.api.hostmessage.alerts.sharepoint.SharePointBaseAlert
import com.telteno.fspms.api.hostmessage.alerts.sharepoint.SharePointInfectionAlert

data class AlertDataMetaInfo @JvmOverloads constructor(val clazz: Class<out AlertData>, val infection: Boolean,
                                                       val severity: Severity = Severity.SECURITY_ALERT) {
    /**
     * Holds the shared lookup table, so it is created once per class load and needs no
     * AlertDataMetaInfo instance to reach.
     */
    companion object {

        @JvmField val ALERT_TYPES: Map<String, AlertDataMetaInfo> = mapOf(
            "web_traffic_scanning.url.block"
                    to AlertDataMetaInfo(WebTrafficScanningUrl::class.java, true),
            "web_traffic_scanning.content_type.block"
                    to AlertDataMetaInfo(WebTrafficScanningContentType::class.java, false),

            "network_interceptor.dns.block"
                    to AlertDataMetaInfo(NetworkInterceptorDnsBlock::class.java, false, Severity.WARNING),
            "network_interceptor.ip.block"
                    to AlertDataMetaInfo(NetworkInterceptorIpBlock::class.java, false, Severity.WARNING),

            "deep_guard.malware.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, true),
            "deep_guard.admin.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.user.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.modifying_settings.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.modifying_another_process.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.modifying_file_or_folder.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.suspicious_behaviour.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.riskware.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, true),
            "deep_guard.rare.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.network_access.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.exploit.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, true),
            "deep_guard.unwanted_application.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, false),
            "deep_guard.ransomware.block"
                    to AlertDataMetaInfo(DeepGuardBlock::class.java, true),

            "firewall.fs_rule_triggered.block"
                    to AlertDataMetaInfo(FwRuleTriggeredBlock::class.java, false, Severity.WARNING),
            "firewall.fs_rule_application.failed"
                    to AlertDataMetaInfo(FwRuleApplicationFailed::class.java, false, Severity.WARNING),

            "on_access_scanner.file_infection.nothing"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.file_infection.block"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.file_infection.disinfect"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.file_infection.rename"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.file_infection.delete"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.file_infection.quarantine"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.system_infection.nothing"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_access_scanner.system_infection.block"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_access_scanner.system_infection.disinfect"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_access_scanner.system_infection.rename"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_access_scanner.system_infection.delete"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_access_scanner.system_infection.quarantine"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_access_scanner.spyware.nothing"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.spyware.block"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.spyware.disinfect"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.spyware.rename"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.spyware.delete"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.spyware.quarantine"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_access_scanner.error"
                    to AlertDataMetaInfo(OnAccessError::class.java, false, Severity.WARNING),
            "on_access_scanner.engine.updates.outdated"
                    to AlertDataMetaInfo(OldDatabases::class.java, false),
            "pmp.engine.updates.outdated"
                    to AlertDataMetaInfo(OldDatabases::class.java, false),
            "on_access_scanner.reboot.required"
                    to AlertDataMetaInfo(RebootRequired::class.java, false),
            "on_access_scanner.update.failed"
                    to AlertDataMetaInfo(UpdateInstallationFailed::class.java, false, Severity.WARNING),
            "on_access_scanner.protection.malfunction"
                    to AlertDataMetaInfo(EmptyAlertData::class.java, false),

            "on_disinfect.file_infection.disinfect"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.file_infection.rename"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.file_infection.delete"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.file_infection.quarantine"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.system_infection.disinfect"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_disinfect.system_infection.rename"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_disinfect.system_infection.delete"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_disinfect.system_infection.quarantine"
                    to AlertDataMetaInfo(SystemInfection::class.java, true),
            "on_disinfect.spyware.disinfect"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.spyware.rename"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.spyware.delete"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_disinfect.spyware.quarantine"
                    to AlertDataMetaInfo(FileInfection::class.java, true),

            "software_updater.reboot.required"
                    to AlertDataMetaInfo(EmptyAlertData::class.java, false, Severity.WARNING),
            "pmp.swup_db.outdated"
                    to AlertDataMetaInfo(OldDatabases::class.java, false),
            "pmp.swup_db_missing.nothing"
                    to AlertDataMetaInfo(ServerAlertDescriptor::class.java, false),

            "application_control.application_start.block"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.application_start.report"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.module_load.block"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.module_load.report"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.installation_start.block"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.installation_start.report"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.file_access.block"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.file_access.report"
                    to AlertDataMetaInfo(ApplicationControlEvent::class.java, false),
            "application_control.settings.error"
                    to AlertDataMetaInfo(ApplicationControlError::class.java, false, Severity.WARNING),

            "access_control.file.block"
                    to AlertDataMetaInfo(AccessControlFileBlock::class.java, false),
            "access_control.file.reported"
                    to AlertDataMetaInfo(AccessControlFileBlock::class.java, false),

            "offload_scanning_agent.connection.error"
                    to AlertDataMetaInfo(OffloadScanningAgentAlert::class.java, false),
            "offload_scanning_agent.connection.established"
                    to AlertDataMetaInfo(OffloadScanningAgentAlert::class.java, false, Severity.INFO),
            "offload_scanning_agent.scanning.aborted"
                    to AlertDataMetaInfo(OffloadScanningAgentAlert::class.java, false),

            "device_control.device.blocked"
                    to AlertDataMetaInfo(DeviceControlDeviceBlock::class.java, false),
            "device_control.modification.blocked"
                    to AlertDataMetaInfo(DeviceControlAccessBlock::class.java, false),
            "device_control.execution.blocked"
                    to AlertDataMetaInfo(DeviceControlAccessBlock::class.java, false),

            "integrity_protection.process_modifying_file"
                    to AlertDataMetaInfo(ModifyingProtectedFileDeniedAlert::class.java, false, Severity.WARNING),
            "integrity_protection.file_modified"
                    to AlertDataMetaInfo(AccessingModifiedProtectedFileAlert::class.java, false, Severity.WARNING),

            "fsav_for_exchange.attachment.nothing"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false),
            "fsav_for_exchange.attachment.delete"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false),
            "fsav_for_exchange.attachment.stop_message"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false),
            "fsav_for_exchange.grayware.nothing"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.grayware.disinfect"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.grayware.delete"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.grayware.stop_message"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.suspicious_content.nothing"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false),
            "fsav_for_exchange.suspicious_content.delete"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false),
            "fsav_for_exchange.suspicious_content.stop_message"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false),
            "fsav_for_exchange.virus.nothing"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.virus.disinfect"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.virus.delete"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.virus.stop_message"
                    to AlertDataMetaInfo(ExchangeInfectionAlert::class.java, true),
            "fsav_for_exchange.scanning.error"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false, Severity.WARNING),
            "fsav_for_exchange.manual.incorrect_admin_credentials"
                    to AlertDataMetaInfo(IncorrectAdminCredentials::class.java, false),
            "fsav_for_exchange.quarantine.failed"
                    to AlertDataMetaInfo(FailedToQuarantineMessage::class.java, false),
            "fsav_for_exchange.quarantine_storage.size.exceeded"
                    to AlertDataMetaInfo(QuarantineStorageSizeExceeded::class.java, false),
            "fsav_for_exchange.quarantine_storage.items.exceeded"
                    to AlertDataMetaInfo(QuarantineStorageItemsExceeded::class.java, false),
            "fsav_for_exchange.restored.restore"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false, Severity.INFO),
            "fsav_for_exchange.restoring_error.nothing"
                    to AlertDataMetaInfo(ExchangeBaseAlert::class.java, false, Severity.WARNING),
            "fsav_for_exchange.unsafe_urls.nothing"
                    to AlertDataMetaInfo(UnsafeUrlsDetected::class.java, false),
            "fsav_for_exchange.unsafe_urls.stop_message"
                    to AlertDataMetaInfo(UnsafeUrlsDetected::class.java, false),

            "fsav_for_sharepoint.suspicious_content.nothing"
                    to AlertDataMetaInfo(SharePointBaseAlert::class.java, false),
            "fsav_for_sharepoint.suspicious_content.block"
                    to AlertDataMetaInfo(SharePointBaseAlert::class.java, false),
            "fsav_for_sharepoint.scanning.error"
                    to AlertDataMetaInfo(SharePointBaseAlert::class.java, false, Severity.WARNING),
            "fsav_for_sharepoint.virus.block"
                    to AlertDataMetaInfo(SharePointInfectionAlert::class.java, true),
            "fsav_for_sharepoint.grayware.nothing"
                    to AlertDataMetaInfo(SharePointInfectionAlert::class.java, true),
            "fsav_for_sharepoint.grayware.block"
                    to AlertDataMetaInfo(SharePointInfectionAlert::class.java, true),

            "amsi.infection.block"
                    to AlertDataMetaInfo(AmsiInfection::class.java, true),
            "amsi.spyware.block"
                    to AlertDataMetaInfo(AmsiInfection::class.java, true),

            "online_safety.harmful_page.block"
                    to AlertDataMetaInfo(OnlineSafetyPageBlocked::class.java, false),
            "online_safety.suspicious_page.block"
                    to AlertDataMetaInfo(OnlineSafetyPageBlocked::class.java, false, Severity.WARNING),
            "online_safety.illegal_page.block"
                    to AlertDataMetaInfo(OnlineSafetyPageBlocked::class.java, false),

            "pmp.tls_cert_untrusted.nothing"
                    to AlertDataMetaInfo(ServerAlertDescriptor::class.java, false, Severity.FATAL_ERROR),

            "tamper_protection.process.block"
                    to AlertDataMetaInfo(TamperProtectionBlock::class.java, false),
            "tamper_protection.file.block"
                    to AlertDataMetaInfo(TamperProtectionBlock::class.java, false),
            "tamper_protection.registry.block"
                    to AlertDataMetaInfo(TamperProtectionBlock::class.java, false),
            "tamper_protection.service.block"
                    to AlertDataMetaInfo(TamperProtectionServiceBlock::class.java, false),
            "tamper_protection.uninstall.block"
                    to AlertDataMetaInfo(TamperProtectionUninstallBlock::class.java, false),

            "on_demand_scanner.file_infection.nothing"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_demand_scanner.file_infection.rename"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_demand_scanner.file_infection.delete"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_demand_scanner.spyware.nothing"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_demand_scanner.spyware.rename"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_demand_scanner.spyware.delete"
                    to AlertDataMetaInfo(FileInfection::class.java, true),
            "on_demand_scanner.error"
                    to AlertDataMetaInfo(OnDemandScannerError::class.java, false, Severity.WARNING),

            "connection_control.remote_access.block"
                    to AlertDataMetaInfo(ConnectionControlRemoteAccessBlock::class.java, false, Severity.WARNING),
        )
    }
}
