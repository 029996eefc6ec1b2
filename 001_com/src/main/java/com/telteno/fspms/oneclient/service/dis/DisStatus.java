/*
 * Binds a device status document from JSON with Jackson into one flat object. Plain keys land
 * straight in annotated public fields. Other keys go through setters that reshape the value:
 * booleans become 1 or 0 integers, millisecond epochs become seconds, lists become joined strings,
 * and names become numeric codes. Several setters for different platform keys (Windows, macOS,
 * Linux) write the same field, so if a payload holds more than one of them, the key Jackson
 * applies last decides the value. Fields also carry @Oid identifiers, and the nested table row
 * types carry @Column indexes. Unknown keys are ignored at every nesting level.
 */
package com.telteno.fspms.oneclient.service.dis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.quarantine.QuarantineObjectType;

import java.util.List;
import java.util.Map;

/**
 * Any key with no matching field or setter is dropped instead of failing the whole
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DisStatus {

  /**
   * Stays false unless the payload sends this key with true.
   */
  @JsonProperty("status.full_status")
  public boolean isFullStatus = false;

  /**
   * Has no JSON name of its own and is filled only by the three platform setters below, as 1 or 0;
   * it stays null when none of those keys is present.
   */
  @Oid("1.3.6.1.4.1.2213.12.2.111.10")
  public Integer fileScanningEnabled;

  /**
   * Filled only by setDeepGuardEnabled, which reads a Windows key.
   */
  @Oid("1.3.6.1.4.1.2213.53.2.110")
  public Integer deepGuardEnabled;

  /**
   * The Windows key binds here directly, and the macOS key reaches the same field through
   * setGuts2LastSuccessfulCheckTimeMac, unconverted.
   */
  @JsonProperty("windows.guts2.last_successful_check_time")
  @Oid("1.3.6.1.4.1.2213.42.2.11.4")
  public Long lastSuccessfulCheckTime;

  /**
   * Takes a primitive boolean, so with Jackson's default settings a JSON null arrives as false and
   * is stored as 0, not null.
   */
  @JsonProperty("status.windows.realtime_scanning.file_scanning.enabled")
  public void setFileScanningEnabledWindows(boolean enabled) {
    fileScanningEnabled = enabled ? 1 : 0;
  }

  /**
   * Writes the same field as the Windows and macOS setters, so on a mixed payload the last key
   * applied wins.
   */
  @JsonProperty("status.linux.linux_security.realtime_scanning.scanning_enabled")
  public void setFileScanningEnabledLinux(boolean enabled) {
    fileScanningEnabled = enabled ? 1 : 0;
  }

  @JsonProperty("status.macos.realtime_scanning.file_scanning.enabled")
  public void setFileScanningEnabledMac(boolean enabled) {
    fileScanningEnabled = enabled ? 1 : 0;
  }

  @JsonProperty("status.windows.realtime_scanning.deepguard.enabled")
  public void setDeepGuardEnabled(boolean enabled) {
    deepGuardEnabled = enabled ? 1 : 0;
  }

  /**
   * Passes the value through as received, with no millisecond-to-second conversion, unlike the pmp
   * date setters.
   */
  @JsonProperty("macos.guts2.last_successful_check_time")
  public void setGuts2LastSuccessfulCheckTimeMac(Long time) {
    lastSuccessfulCheckTime = time;
  }

  /**
   * Defaults to true, so a payload without this key reads as activated; an explicit JSON null
   * replaces the default with null.
   */
  @Oid("windows.firewall.activated")
  @JsonProperty("windows.firewall.activated")
  public Boolean firewallProtectionActivated = true;

  /**
   * Filled only by the macOS and Windows combined-firewall setters, as 1 or 0.
   */
  @Oid("1.3.6.1.4.1.2213.25.2.10.20")
  public Integer firewallEnabled;

  @Oid("status.windows.firewall.enabled_by_gpo")
  @JsonProperty("status.windows.firewall.enabled_by_gpo")
  public Integer firewallEnabledByGpo;

  /**
   * Filled only by setSecurityCloudAvailable from the cloud status key.
   */
  @Oid("1.3.6.1.4.1.2213.57.2.20")
  public Integer securityCloudAvailable;

  /**
   * The Windows key binds directly and the macOS key goes through setNetworkIsolationEnabledMac,
   * which keeps a null as null.
   */
  @JsonProperty("status.windows.firewall.network_isolation.enabled")
  @Oid("status.windows.firewall.network_isolation.enabled")
  public Boolean networkIsolationEnabled;

  @Oid("device.security.disk_encryption.enabled")
  @JsonProperty("device.security.disk_encryption.enabled")
  public Boolean platformDiscEncryption;

  @Oid("device.security.password_strength")
  @JsonProperty("device.security.password_strength")
  public Integer platformMinPasswordLength;

  @Oid("device.security.guest_account")
  @JsonProperty("device.security.guest_account")
  public Boolean platformGuestAccount;

  /**
   * The Windows key binds here directly, and the macOS key fills this field through the Integer
   * overload of setLastUpdateTimeMac.
   */
  @JsonProperty("status.windows.av.virus_protection_status")
  @Oid("1.3.6.1.4.1.2213.12.2.140")
  public Integer virusProtectionStatus;

  /**
   * Each scanning-platform counter below maps one Windows key directly; a missing key leaves the
   * field null rather than zero.
   */
  @JsonProperty("status.windows.scanning_platform.counters.oas.infected_bs")
  @Oid("1.3.6.1.4.1.2213.12.2.111.13.4")
  public Long infectedBootSectorsOAS;

  @JsonProperty("status.windows.scanning_platform.counters.ods.infected_bs")
  @Oid("1.3.6.1.4.1.2213.12.2.112.13.4")
  public Long infectedBootSectorsODS;

  @JsonProperty("status.windows.scanning_platform.counters.oas.disinfected_bs")
  @Oid("1.3.6.1.4.1.2213.12.2.111.13.6")
  public Long disinfectedBootSectorsOAS;

  @JsonProperty("status.windows.scanning_platform.counters.oas.infected")
  @Oid("1.3.6.1.4.1.2213.12.2.111.13.3")
  public Long infectedFilesOAS;

  @JsonProperty("status.windows.scanning_platform.counters.ods.infected")
  @Oid("1.3.6.1.4.1.2213.12.2.112.13.3")
  public Long infectedFilesODS;

  @JsonProperty("status.windows.scanning_platform.counters.oas.renamed")
  @Oid("1.3.6.1.4.1.2213.12.2.111.13.7")
  public Long renamedFilesOAS;

  @JsonProperty("status.windows.scanning_platform.latest_update.time")
  @Oid("1.3.6.1.4.1.2213.12.2.120")
  public Long latestUpdateTime;

  @JsonProperty("status.windows.scanning_platform.latest_update.serial")
  @Oid("1.3.6.1.4.1.2213.12.2.125")
  public String latestUpdateSerial;

  @Oid("status.windows.settings_upstream.upstreams_count")
  @JsonProperty("status.windows.settings_upstream.upstreams_count")
  public Long upstreamsCount;

  @JsonProperty("status.windows.firewall.current_security_level")
  @Oid("1.3.6.1.4.1.2213.25.2.50.10")
  public String firewallSecurityLevel;

  @JsonProperty("status.windows.firewall.current_security_level_name")
  public String firewallSecurityLevelName;

  /**
   * Filled only by setSoftwareUpdaterEnabled, as 1 or 0.
   */
  @Oid("1.3.6.1.4.1.2213.59.2.10")
  public Integer softwareUpdaterEnabled;

  /**
   * Nested object holding the last software updater scan: its counters, its missing-update rows
   * and its timestamp.
   */
  @JsonProperty("status.windows.software_updater.scanning.last_scanning")
  public LastSwupScanning lastSwupScanning;

  /**
   * swupVersion and swupBuild have no JSON names and are both derived in setSwupVersion from one
   * combined string.
   */
  @Oid("1.3.6.1.4.1.2213.59.2.1")
  public String swupVersion;

  @Oid("1.3.6.1.4.1.2213.59.2.7")
  public String swupBuild;

  /**
   * Can be set both by its own key and by setProducts; whichever is applied later remains, and
   * compsecVersion shares this rule.
   */
  @JsonProperty("windows.secl.subscriptions.product_id")
  @Oid("windows.secl.subscriptions.product_id")
  public Integer productId;

  @JsonProperty("status.windows.products.compsec")
  @Oid("status.windows.products.compsec")
  public String compsecVersion;

  /**
   * Filled only by setProducts.
   */
  @Oid("status.installed.products.up_to_date")
  public Boolean productUpToDate;

  @JsonProperty("status.linux.scanning_platform.latest_update.time")
  @Oid("1.3.6.1.4.1.2213.12.2.120")
  public Long linuxLatestUpdateTime;

  @JsonProperty("status.linux.scanning_platform.latest_update.serial")
  @Oid("1.3.6.1.4.1.2213.12.2.125")
  public String linuxLatestUpdateSerial;

  /**
   * Writes the same firewallEnabled field as the Windows setter below, as 1 or 0.
   */
  @JsonProperty("status.macos.firewall.combined.enabled")
  public void setFirewallEnabledMac(boolean enabled) {
    firewallEnabled = enabled ? 1 : 0;
  }

  @JsonProperty("status.windows.firewall.combined.enabled")
  public void setFirewallEnabledWindows(boolean enabled) {
    firewallEnabled = enabled ? 1 : 0;
  }

  /**
   * Stores the GPO flag as 1 for true and 0 for false.
   */
  @JsonProperty("status.windows.firewall.enabled_by_gpo")
  public void setFirewallEnabledByGpo(boolean enabledByGpo) {
    firewallEnabledByGpo = enabledByGpo ? 1 : 0;
  }

  /**
   * Converts the cloud availability flag to 1 or 0 for securityCloudAvailable.
   */
  @JsonProperty("windows.orsp.status.cloud")
  public void setSecurityCloudAvailable(boolean available) {
    securityCloudAvailable = available ? 1 : 0;
  }

  /**
   * Takes a boxed Boolean, so a JSON null clears the field instead of becoming false.
   */
  @JsonProperty("status.macos.firewall.network_isolation.enabled")
  public void setNetworkIsolationEnabledMac(Boolean enabled) {
    networkIsolationEnabled = enabled;
  }

  /**
   * Stores the macOS virus protection status in virusProtectionStatus; it shares a method name
   * with the Long overload below, and each overload carries its own JSON key.
   */
  @JsonProperty("status.macos.av.virus_protection_status")
  public void setLastUpdateTimeMac(Integer status) {
    virusProtectionStatus = status;
  }

  /**
   * Overwrites the field the Windows update-time key also fills, as received with no unit
   * conversion.
   */
  @JsonProperty("status.macos.scanning_platform.latest_update.time")
  public void setLastUpdateTimeMac(Long time) {
    latestUpdateTime = time;
  }

  @JsonProperty("status.macos.scanning_platform.latest_update.serial")
  public void setLastUpdateSerialMac(String serial) {
    latestUpdateSerial = serial;
  }

  /**
   * Converts the updater flag to 1 or 0 for softwareUpdaterEnabled.
   */
  @JsonProperty("status.windows.software_updater.enabled")
  public void setSoftwareUpdaterEnabled(boolean enabled) {
    softwareUpdaterEnabled = enabled ? 1 : 0;
  }

  @JsonProperty("status.windows.products.swup")
  public void setSwupVersion(final String swupVersionBuild) {
    swupVersion = StringUtils.substringBeforeLast(swupVersionBuild, ".");
    swupBuild = StringUtils.substringAfterLast(swupVersionBuild, ".");
  }

  /**
   * Picks the first list entry whose getProduct() is non-null and copies its id, version and
   * up-to-date flag. An empty list, or one with no such entry, leaves all three fields as they
   * were. The list must not be null, since stream() is called on it directly.
   */
  @JsonProperty("status.installed.products")
  public void setProducts(final List<ProductVersion> products) {
    products.stream()
        .filter(product -> product.getProduct() != null)
        .findFirst()
        .ifPresent(
            product -> {
              productId = product.getProductId();
              compsecVersion = product.getVersion();
              productUpToDate = product.isUpToDate();
            });
  }

  /**
   * Assigns the received map to the same doneRemoteActions field the Windows key fills, so a mixed
   * payload keeps only one platform's map.
   */
  @JsonProperty("macos.remote_actions_handler.done_remote_actions")
  public void setMacDoneRemoteActions(Map<String, DoneAction> actionsMap) {
    doneRemoteActions = actionsMap;
  }

  /**
   * Defaults to true when the key is absent, like firewallProtectionActivated.
   */
  @Oid("windows.browsing_protection.activated")
  @JsonProperty("windows.browsing_protection.activated")
  public Boolean browsingProtectionActivated = true;

  /**
   * This field and the two below are filled only by the browsing-protection statistics setters
   * near the end of the class, as 1 or 0.
   */
  @Oid("1.3.6.1.4.1.2213.61.2.16")
  public Integer reputationBasedProtectionEnabled;

  @Oid("1.3.6.1.4.1.2213.61.2.30.10")
  public Integer bankingProtectionEnabled;

  @Oid("1.3.6.1.4.1.2213.61.2.40.10")
  public Integer webContentControlEnabled;

  @JsonProperty("windows.offload_scanning_agent.enabled")
  @Oid("windows.offload_scanning_agent.enabled")
  public Boolean offloadScanningAgentEnabled;

  @JsonProperty("internal.offload_scanning_agent.connected")
  @Oid("internal.offload_scanning_agent.connected")
  public Boolean offloadScanningAgentConnected;

  @JsonProperty("status.platform.ad_distinguished_name")
  @Oid("1.3.6.1.4.1.2213.11.2.90.60")
  public String adDistinguishedName;

  @JsonProperty("status.platform.ad_guid")
  @Oid("1.3.6.1.4.1.2213.11.2.90.70")
  public String adGuid;

  /**
   * Each element is one installation log row, whose status and code columns are unpacked by
   * InstallationLogEntries.setStatus.
   */
  @JsonProperty("status.windows.software_updater.installation.log.entries")
  @Oid("1.3.6.1.4.1.2213.59.2.30.20")
  public InstallationLogEntries[] installationLogEntries;

  @JsonProperty("status.windows.software_updater.installation.last_installation.timestamp")
  @Oid("1.3.6.1.4.1.2213.59.2.30.10")
  public Long lastInstallationTimestamp;

  @JsonProperty("platform.current_user")
  @Oid("1.3.6.1.4.1.2213.11.2.90.1")
  public String currentUser;

  @JsonProperty("windows.microsoft.exchange.general.activated")
  @Oid("windows.microsoft.exchange.general.activated")
  public Boolean exchangeActivated;

  @JsonProperty("windows.microsoft.sharepoint.general.activated")
  @Oid("windows.microsoft.sharepoint.general.activated")
  public Boolean sharepointActivated;

  @JsonProperty("pmp.backweb.used_disk_space")
  @Oid("1.3.6.1.4.1.2213.46.2.100.210")
  public Long virusDefinitionsUsedDiskSpaceForOlderClients;

  @Oid("1.3.6.1.4.1.2213.46.2.1000")
  @JsonProperty("pmp.disk.free_disk_space")
  public Long pmpFreeDiskSpace;

  /**
   * Filled only by setPmpReverseMode, which keeps a null as null.
   */
  @Oid("1.3.6.1.4.1.2213.46.2.1100")
  public Integer pmpReverseMode;

  @Oid("1.3.6.1.4.1.2213.46.2.100.200")
  @JsonProperty("pmp.guts2.used_disk_space")
  public Long pmpVirusDefinitionsUsedDiskSpace;

  @Oid("1.3.6.1.4.1.2213.46.2.100.100")
  @JsonProperty("pmp.guts2.update_version")
  public String pmpVirusDefinitionsVersion;

  /**
   * Filled only by setPmpVirusDefinitionsReleaseDate, always normalized to seconds.
   */
  @Oid("1.3.6.1.4.1.2213.46.2.100.110")
  public Long pmpVirusDefinitionsReleaseDate;

  @Oid("1.3.6.1.4.1.2213.46.2.200.100")
  @JsonProperty("pmp.installation_packages.downloaded")
  public Long pmpInstallationPackagesDownloaded;

  @Oid("1.3.6.1.4.1.2213.46.2.200.110")
  @JsonProperty("pmp.installation_packages.distributed")
  public Long pmpInstallationPackagesDistributed;

  @Oid("1.3.6.1.4.1.2213.46.2.200.200")
  @JsonProperty("pmp.installation_packages.used_disk_space")
  public Long pmpInstallationPackagesUsedDiskSpace;

  @Oid("1.3.6.1.4.1.2213.46.2.300.100")
  @JsonProperty("pmp.software_updater.downloaded")
  public Long pmpSoftwareUpdatesDownloaded;

  @Oid("1.3.6.1.4.1.2213.46.2.300.110")
  @JsonProperty("pmp.software_updater.distributed")
  public Long pmpSoftwareUpdatesDistributed;

  @Oid("1.3.6.1.4.1.2213.46.2.300.200")
  @JsonProperty("pmp.software_updater.used_disk_space")
  public Long pmpSoftwareUpdatesUsedDiskSpace;

  /**
   * Filled only by setPmpSwupReleaseDate, normalized to seconds.
   */
  @Oid("1.3.6.1.4.1.2213.46.2.300.50")
  public Long pmpSwupReleaseDate;

  @Oid("1.3.6.1.4.1.2213.46.2.20.20")
  @JsonProperty("pmp.tls_certificate.subject")
  public String pmpTlsCertSubject;

  @Oid("1.3.6.1.4.1.2213.46.2.20.25")
  @JsonProperty("pmp.tls_certificate.issuer")
  public String pmpTlsCertIssuer;

  /**
   * This field and pmpTlsCertValidTo are filled only through their setters, which normalize the
   * received epoch to seconds.
   */
  @Oid("1.3.6.1.4.1.2213.46.2.20.30")
  public Long pmpTlsCertValidFrom;

  @Oid("1.3.6.1.4.1.2213.46.2.20.40")
  public Long pmpTlsCertValidTo;

  @Oid("1.3.6.1.4.1.2213.46.2.20.100")
  @JsonProperty("pmp.tls_certificate.serial")
  public String pmpTlsCertSerial;

  @JsonProperty("status.windows.quarantine")
  public Quarantine quarantine;

  @JsonProperty("status.windows.installed_hotfixes")
  @Oid("1.3.6.1.4.1.2213.11.2.9.10")
  public InstalledHotfix[] installedHotfixes;

  @JsonProperty("windows.policy_manager.custom_properties")
  @Oid("1.3.6.1.4.1.2213.11.2.90.80")
  public CustomProperty[] customProperties;

  @JsonProperty("status.windows.device_control.devices.installed")
  @Oid("1.3.6.1.4.1.2213.65.2.19.10")
  public InstalledDevice[] installedDevices;

  @JsonProperty("windows.policy_manager.last_known_good_address.host")
  @Oid("windows.policy_manager.last_known_good_address.host")
  public String lastKnownGoodAddress;

  // OC Linux
  @JsonProperty("status.linux.scanning_platform.last_detection")
  @Oid("status.linux.scanning_platform.last_detection")
  public String linuxLastDetectionName;

  /**
   * The Linux connection, latency, transaction and detection statistics below each map one key
   * directly, in current, daily, weekly or monthly variants, with no unit conversion.
   */
  @JsonProperty("status.linux.scanning_platform.connection_count")
  @Oid("status.linux.scanning_platform.connection_count")
  public Long linuxConnectionCount;

  @JsonProperty("status.linux.scanning_platform.maximum_connection_count.daily")
  @Oid("status.linux.scanning_platform.maximum_connection_count.daily")
  public Long linuxMaximumConnectionCountDaily;

  @JsonProperty("status.linux.scanning_platform.maximum_connection_count.weekly")
  @Oid("status.linux.scanning_platform.maximum_connection_count.weekly")
  public Long linuxMaximumConnectionCountWeekly;

  @JsonProperty("status.linux.scanning_platform.maximum_connection_count.monthly")
  @Oid("status.linux.scanning_platform.maximum_connection_count.monthly")
  public Long linuxMaximumConnectionCountMonthly;

  @JsonProperty("status.linux.scanning_platform.minimum_transaction_latency.daily")
  @Oid("status.linux.scanning_platform.minimum_transaction_latency.daily")
  public Long linuxMinTransactionLatencyDaily;

  @JsonProperty("status.linux.scanning_platform.minimum_transaction_latency.weekly")
  @Oid("status.linux.scanning_platform.minimum_transaction_latency.weekly")
  public Long linuxMinTransactionLatencyWeekly;

  @JsonProperty("status.linux.scanning_platform.minimum_transaction_latency.monthly")
  @Oid("status.linux.scanning_platform.minimum_transaction_latency.monthly")
  public Long linuxMinTransactionLatencyMonthly;

  @JsonProperty("status.linux.scanning_platform.maximum_transaction_latency.daily")
  @Oid("status.linux.scanning_platform.maximum_transaction_latency.daily")
  public Long linuxMaxTransactionLatencyDaily;

  @JsonProperty("status.linux.scanning_platform.maximum_transaction_latency.weekly")
  @Oid("status.linux.scanning_platform.maximum_transaction_latency.weekly")
  public Long linuxMaxTransactionLatencyWeekly;

  @JsonProperty("status.linux.scanning_platform.maximum_transaction_latency.monthly")
  @Oid("status.linux.scanning_platform.maximum_transaction_latency.monthly")
  public Long linuxMaxTransactionLatencyMonthly;

  @JsonProperty("status.linux.scanning_platform.transaction_count.current")
  @Oid("status.linux.scanning_platform.transaction_count.current")
  public Long linuxTransactionCountCurrent;

  @JsonProperty("status.linux.scanning_platform.transaction_count.daily")
  @Oid("status.linux.scanning_platform.transaction_count.daily")
  public Long linuxTransactionCountDaily;

  @JsonProperty("status.linux.scanning_platform.transaction_count.weekly")
  @Oid("status.linux.scanning_platform.transaction_count.weekly")
  public Long linuxTransactionCountWeekly;

  @JsonProperty("status.linux.scanning_platform.transaction_count.monthly")
  @Oid("status.linux.scanning_platform.transaction_count.monthly")
  public Long linuxTransactionCountMonthly;

  @JsonProperty("status.linux.scanning_platform.average_transaction_latency.daily")
  @Oid("status.linux.scanning_platform.average_transaction_latency.daily")
  public Long linuxAverageTransactionLatencyDaily;

  @JsonProperty("status.linux.scanning_platform.average_transaction_latency.weekly")
  @Oid("status.linux.scanning_platform.average_transaction_latency.weekly")
  public Long linuxAverageTransactionLatencyWeekly;

  @JsonProperty("status.linux.scanning_platform.average_transaction_latency.monthly")
  @Oid("status.linux.scanning_platform.average_transaction_latency.monthly")
  public Long linuxAverageTransactionLatencyMonthly;

  @JsonProperty("status.linux.scanning_platform.detection_count.current")
  @Oid("status.linux.scanning_platform.detection_count.current")
  public Long linuxDetectionCountCurrent;

  @JsonProperty("status.linux.scanning_platform.detection_count.daily")
  @Oid("status.linux.scanning_platform.detection_count.daily")
  public Long linuxDetectionCountDaily;

  @JsonProperty("status.linux.scanning_platform.detection_count.weekly")
  @Oid("status.linux.scanning_platform.detection_count.weekly")
  public Long linuxDetectionCountWeekly;

  @JsonProperty("status.linux.scanning_platform.detection_count.monthly")
  @Oid("status.linux.scanning_platform.detection_count.monthly")
  public Long linuxDetectionCountMonthly;

  /**
   * The platform fields below bind directly and keep the client's numeric codes and strings
   * unchanged.
   */
  @JsonProperty("platform.platform")
  @Oid("1.3.6.1.4.1.2213.11.2.90.4")
  public Integer platform;

  @JsonProperty("platform.version")
  @Oid("1.3.6.1.4.1.2213.11.2.90.5")
  public String platformVersion;

  @JsonProperty("platform.type")
  @Oid("1.3.6.1.4.1.2213.11.2.90.20")
  public Integer platformType;

  @JsonProperty("platform.type_extended")
  @Oid("1.3.6.1.4.1.2213.11.2.90.40")
  public Integer platformTypeEx;

  @JsonProperty("platform.architecture")
  @Oid("1.3.6.1.4.1.2213.11.2.90.30")
  public Integer platformArchitecture;

  @JsonProperty("platform.service_pack_version")
  @Oid("1.3.6.1.4.1.2213.11.2.90.50")
  public String servicePackVersion;

  @JsonProperty("platform.wins_address")
  @Oid("1.3.6.1.4.1.2213.11.2.90.6")
  public String winsAddress;

  @JsonProperty("platform.dns_address")
  @Oid("1.3.6.1.4.1.2213.11.2.90.7")
  public String dnsAddress;

  @JsonProperty("platform.ip_addresses")
  @Oid("1.3.6.1.4.1.2213.11.2.90.8")
  public String ipAddresses;

  @JsonProperty("platform.distro_name")
  @Oid("1.3.6.1.4.1.2213.11.2.90.55")
  public String distroName;

  @JsonProperty("common.profile_management.current_profile")
  @Oid("1.3.6.1.4.1.2213.11.2.14.5")
  public String policyCounter;

  @JsonProperty("common.profile_management.profile_version")
  @Oid("1.3.6.1.4.1.2213.11.2.14.7")
  public String policyGenerationTimestamp;

  /**
   * Also written by setMacDoneRemoteActions, so this map holds whichever platform's actions were
   * applied last.
   */
  @JsonProperty("windows.remote_actions_handler.done_remote_actions")
  public Map<String, DoneAction> doneRemoteActions;

  // RDR
  @JsonProperty("status.windows.sensor.activated")
  @Oid("status.windows.sensor.activated")
  public Boolean rdrSensorActivated;

  @JsonProperty("status.windows.sensor.enabled")
  @Oid("status.windows.sensor.enabled")
  public Boolean rdrSensorEnabled;

  /**
   * The sensor times below are stored as received, with no millisecond-to-second normalization.
   */
  @JsonProperty("status.windows.sensor.subscription.expiration")
  @Oid("status.windows.sensor.subscription.expiration")
  public Long rdrSubscriptionExpirationDate;

  @JsonProperty("status.windows.sensor.connected_change_time")
  @Oid("status.windows.sensor.connected_change_time")
  public Long rdrConnectionStatusChangeTime;

  @JsonProperty("status.windows.sensor.registration.time")
  @Oid("status.windows.sensor.registration.time")
  public Long rdrRegistrationTime;

  @JsonProperty("status.windows.sensor.connected")
  @Oid("status.windows.sensor.connected")
  public Boolean rdrSensorConnected;

  @JsonProperty("status.windows.sensor.registration.error")
  @Oid("status.windows.sensor.registration.error")
  public Integer rdrRegistrationError;

  /**
   * Unknown keys inside the scan object are ignored, just as at the top level.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class LastSwupScanning {
    @JsonProperty("counters")
    public SwupCounters swupCounters;

    @JsonProperty("missing_updates")
    @Oid("1.3.6.1.4.1.2213.59.2.20.20")
    public MissingUpdate[] missingUpdates;

    @JsonProperty("timestamp")
    @Oid("1.3.6.1.4.1.2213.59.2.20.10")
    public Long timestamp;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class MissingUpdate {
      @JsonProperty("update_id")
      @Column(0)
      public String updateId;

      @JsonProperty("bulletin_id")
      @Column(1)
      public String bulletinId;

      @JsonProperty("product_name")
      @Column(2)
      public String productName;

      @JsonProperty("service_pack")
      @Column(3)
      public String servicePack;

      @JsonProperty("update_name")
      @Column(4)
      public String updateName;

      @JsonProperty("timestamp")
      @Column(5)
      public String timestamp;

      @JsonProperty("category")
      @Column(6)
      public String category;

      @JsonProperty("severity")
      @Column(7)
      public String severity;

      @JsonProperty("vendor")
      @Column(8)
      public String vendor;

      @JsonProperty("user_friendly_update_name")
      @Column(9)
      public String userFriendlyUpdateName;

      @JsonProperty("description_url")
      @Column(10)
      public String descriptionUrl;

      /**
       * Has no JSON name; setCveIds writes it as one joined string.
       */
      @Column(11)
      public String cveId;

      @Column(12)
      public String kb;

      /**
       * Joins the list with comma and space, so ["A", "B"] becomes "A, B". A null list leaves the
       * field untouched, and an empty list gives an empty string.
       */
      @JsonProperty("cve_id")
      public void setCveIds(final List<String> cveIds) {
        if (cveIds != null) {
          cveId = String.join(", ", cveIds);
        }
      }

      @JsonProperty("kb_id")
      public void setKb(final String kb) {
        // A non-blank id gets the KB prefix, so 123 becomes KB123; a blank or null id is stored
        // unchanged.
        this.kb = StringUtils.isNotBlank(kb) ? "KB" + kb : kb;
      }
    }

    /**
     * Counts of missing security updates by severity, each bound directly.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class SwupCounters {
      @JsonProperty("critical_security_updates")
      @Oid("1.3.6.1.4.1.2213.59.2.20.30")
      public Integer criticalUpdates;

      @JsonProperty("important_security_updates")
      @Oid("1.3.6.1.4.1.2213.59.2.20.40")
      public Integer importantUpdates;

      @JsonProperty("other_security_updates")
      @Oid("1.3.6.1.4.1.2213.59.2.20.50")
      public Integer otherUpdates;
    }
  }

  /**
   * Wraps the quarantine table sent under the Windows quarantine key.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Quarantine {
    @JsonProperty("quarantine_table")
    @Oid("1.3.6.1.4.1.2213.12.2.240.200.100")
    public QuarantineObject[] quarantineObjects;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class QuarantineObject {
      /**
       * Defaults to 0 when the row has no object_id.
       */
      @JsonProperty("object_id")
      @Column(0)
      public Long objectId = 0L;

      /**
       * Filled only by setObjectType, as a number.
       */
      @Column(4)
      public Integer objectType;

      /**
       * Defaults to an empty string and changes only when setSpywareType accepts the input.
       */
      @Column(9)
      public String spywareType = "";

      @JsonProperty("infected_file_name")
      @Column(13)
      public String filePath;

      @JsonProperty("infection_name")
      @Column(14)
      public String infectionName;

      @JsonProperty("pending_reboot")
      @Column(15)
      public Boolean pendingReboot;

      @JsonProperty("object_type")
      public void setObjectType(String objectTypeString) {
        // Resolves the received name to a QuarantineObjectType constant and keeps only its
        // getNumber() value, so this column holds a numeric code rather than the text.
        this.objectType =
            EntityKt.resolveEnum(objectTypeString, QuarantineObjectType.class).getNumber();
      }

      @JsonProperty("spyware_type")
      public void setSpywareType(String spywareType) {
        // Only spyware or riskware, in any letter case, is accepted and stored lower-cased, so
        // RiskWare becomes riskware. Any other value, including null, keeps the previous value,
        // which starts as "".
        if ("spyware".equalsIgnoreCase(spywareType)
            || "riskware".equalsIgnoreCase(spywareType)) {
          this.spywareType = StringUtils.toLowerCase(spywareType);
        }
      }
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class InstalledHotfix {
    @JsonProperty("id")
    @Column(1)
    public String id;

    @JsonProperty("description")
    @Column(2)
    public String description;

    @JsonProperty("version")
    @Column(4)
    public String productVersion;

    @JsonProperty("applied")
    @Column(6)
    public String appliedTime;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class CommandStatus {
    @JsonProperty("command")
    public Long command;

    @JsonProperty("taskstatus")
    public String status;

    @JsonProperty("instruction")
    public String instruction;
  }

  /**
   * One policy custom property as a key and value pair in columns 0 and 1.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class CustomProperty {
    @JsonProperty("key")
    @Column(0)
    public String key;

    @JsonProperty("value")
    @Column(1)
    public String value;
  }

  /**
   * One installed device row. hardwareIds, compatibleIds and state have no JSON names on the
   * fields and are filled through the setters below.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class InstalledDevice {
    @JsonProperty("device_id")
    @Column(0)
    public String id;

    @JsonProperty("device_name")
    @Column(1)
    public String name;

    @Column(2)
    public String hardwareIds;

    @Column(3)
    public String compatibleIds;

    @JsonProperty("device_class")
    @Column(4)
    public String deviceClass;

    @Column(5)
    public String state;

    @JsonProperty("rule")
    @Column(6)
    public String rule;

    /**
     * Joins with a bare comma and no space, unlike the cve list, so ["A", "B"] becomes "A,B"; a
     * null list leaves the field untouched.
     */
    @JsonProperty("hardware_ids")
    public void setHardwareIds(final List<String> hardwareIds) {
      if (hardwareIds != null) {
        this.hardwareIds = String.join(",", hardwareIds);
      }
    }

    @JsonProperty("compatible_ids")
    public void setCompatibleIds(final List<String> compatibleIds) {
      if (compatibleIds != null) {
        this.compatibleIds = String.join(",", compatibleIds);
      }
    }

    /**
     * Stores the matched constant's digitId as text: input that resolves to ENABLED gives "1" and
     * to DISABLED gives "0". Input that resolveEnumQuietly cannot match falls back to UNKNOWN and
     * gives "-1".
     */
    @JsonProperty("state")
    public void setState(final String state) {
      this.state =
          String.valueOf(
              EntityKt.resolveEnumQuietly(state, InstalledDevice.State.class, State.UNKNOWN)
                  .digitId);
    }

    /**
     * Pairs each state's text id, returned through Entity.getId, with the numeric code that
     * setState stores.
     */
    private enum State implements Entity<String> {
      ENABLED("enabled", 1),
      DISABLED("disabled", 0),
      UNKNOWN("unknown", -1);

      private final String id;
      private final int digitId;

      State(String id, int digitId) {
        this.id = id;
        this.digitId = digitId;
      }

      @Override
      public String getId() {
        return id;
      }
    }
  }

  /**
   * Value and code pair received as an installation entry's status object; its fields are copied
   * by InstallationLogEntries.setStatus.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class InstallationStatus {
    @JsonProperty("value")
    public String value;

    @JsonProperty("code")
    public String code;
  }

  /**
   * One software updater installation log row; columns 6 and 7 have no JSON names and are filled
   * from the nested status object.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class InstallationLogEntries {
    @JsonProperty("installation_time")
    @Column(0)
    public Long timestamp;

    @JsonProperty("bulletin_id")
    @Column(1)
    public String bulletinId;

    @JsonProperty("product_name")
    @Column(2)
    public String productName;

    @JsonProperty("service_pack")
    @Column(3)
    public String servicePack;

    @JsonProperty("update_name")
    @Column(4)
    public String updateName;

    @JsonProperty("installation_result")
    @Column(5)
    public String result;

    @Column(6)
    public String status;

    @Column(7)
    public String code;

    @JsonProperty("update_id")
    @Column(8)
    public String digest;

    @JsonProperty("status")
    public void setStatus(final InstallationStatus installationStatus) {
      // Reads both fields straight off the argument, so the status object must not be null.
      this.status = installationStatus.value;
      this.code = installationStatus.code;
    }
  }

  // Values below the threshold are taken to be in seconds already.
  private long epochMillisToSeconds(long time) {
    // The threshold is 10^12. For example 1500000000999 becomes 1500000000, because integer
    // division drops the remainder, while 999999999999 and any negative value are returned
    // unchanged.
    return time < 1000000000000L ? time : time / 1000L;
  }

  @JsonProperty("pmp.guts2.update_release_date")
  public void setPmpVirusDefinitionsReleaseDate(Long date) {
    // A null date stays null; any other value goes through epochMillisToSeconds, so the field is
    // never left in milliseconds.
    pmpVirusDefinitionsReleaseDate = date == null ? null : epochMillisToSeconds(date);
  }

  @JsonProperty("pmp.software_updater.db_release_date")
  public void setPmpSwupReleaseDate(Long date) {
    // Same null handling and second normalization as the virus definitions release date.
    pmpSwupReleaseDate = date == null ? null : epochMillisToSeconds(date);
  }

  @JsonProperty("pmp.tls_certificate.valid_from")
  public void setPmpTlsCertValidFrom(Long date) {
    // Normalizes the certificate start to seconds, keeping null as null.
    pmpTlsCertValidFrom = date == null ? null : epochMillisToSeconds(date);
  }

  @JsonProperty("pmp.tls_certificate.valid_to")
  public void setPmpTlsCertValidTo(Long date) {
    // Normalizes the certificate end to seconds, keeping null as null.
    pmpTlsCertValidTo = date == null ? null : epochMillisToSeconds(date);
  }

  @JsonProperty("pmp.reverse_mode")
  public void setPmpReverseMode(Boolean value) {
    // Unlike the primitive boolean setters, null is kept as null here, while true gives 1 and
    // false gives 0.
    pmpReverseMode = value == null ? null : (value ? 1 : 0);
  }

  /**
   * This setter and the two after it turn the browsing-protection statistics flags into 1 or 0
   * integers.
   */
  @JsonProperty("windows.browsing_protection.internal.statistics.browsing_protection.enabled")
  public void setReputationBasedProtectionEnabled(boolean enabled) {
    reputationBasedProtectionEnabled = enabled ? 1 : 0;
  }

  @JsonProperty("windows.browsing_protection.internal.statistics.banking_protection.enabled")
  public void setBankingProtectionEnabled(boolean enabled) {
    bankingProtectionEnabled = enabled ? 1 : 0;
  }

  @JsonProperty("windows.browsing_protection.internal.statistics.web_content_control.enabled")
  public void setWebContentControlEnabled(boolean enabled) {
    webContentControlEnabled = enabled ? 1 : 0;
  }
}
