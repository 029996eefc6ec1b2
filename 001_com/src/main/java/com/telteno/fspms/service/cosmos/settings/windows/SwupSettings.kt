/*
 * Declares one Spring bean per Windows software-updater setting. Each bean pairs a dotted source
 * OID, or only a target path, with a setting path under windows.software_updater. It also supplies
 * a value mapping, a divisor or per-column writers that shape the value. The class holds no state,
 * and its methods never call each other. Several beans read the same OID and write it to different
 * targets, for instance the forced restart delay in hours and in seconds.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.BooleanGenerator
import com.telteno.fspms.service.cosmos.generators.DividingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE_WRITER
import com.telteno.fspms.service.cosmos.generators.Property
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.STRING_WRITER
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.custom.ExcludedSoftwareUpdatesGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SwupSettings {

    /**
     * ONE_IS_TRUE is passed here and in every yes/no setting below, so they all share one mapping
     * object, and changing it changes every one of them at once.
     */
    @Bean
    fun swupEnabled() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.10",
        targetOid = "windows.software_updater.enabled",
        valueMapping = ONE_IS_TRUE
    )

    /**
     * Only a target path is given here, as with force_close and blocking_processes, whereas
     * autoInstallHour also passes a source OID first.
     */
    @Bean
    fun swupUiEnabled() = RawJsonGenerator(
        "windows.software_updater.patch_management_ui.enabled"
    )

    @Bean
    fun swupForceClose() = RawJsonGenerator(
        "windows.software_updater.installation.force_close"
    )

    /**
     * Keys are the raw codes as strings from 0 to 4; a code outside that range has no entry in
     * this map.
     */
    @Bean
    fun autoInstallSecurityUpdates() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.5",
        targetOid = "windows.software_updater.installation.automatic.mode",
        valueMapping = mapOf(
            "0" to "disable",
            "1" to "install_critical",
            "2" to "install_critical_and_important",
            "3" to "install_all",
            "4" to "install_everything"
        )
    )

    /**
     * Each Property pairs a column index with a field name and the writer for that field: column 0
     * goes to active through ONE_IS_TRUE_WRITER and column 1 goes to software as a string.
     */
    @Bean
    fun excludeFromAutomaticInstallation() = ArrayGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.20",
        targetOid = "windows.software_updater.installation.automatic.exclude_software",
        properties = arrayOf(
            Property(0, "active", ONE_IS_TRUE_WRITER),
            Property(1, "software", STRING_WRITER)
        )
    )

    /**
     * Code 0 means every day, and codes 1 to 7 run from Sunday to Saturday, so Tuesday is 3, not
     * 2.
     */
    @Bean
    fun autoInstallFrequency() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.6",
        targetOid = "windows.software_updater.installation.automatic.frequency",
        valueMapping = mapOf(
            "0" to "every_day",
            "1" to "every_sunday",
            "2" to "every_monday",
            "3" to "every_tuesday",
            "4" to "every_wednesday",
            "5" to "every_thursday",
            "6" to "every_friday",
            "7" to "every_saturday"
        )
    )

    /**
     * This is the only RawJsonGenerator in the class that gets a source OID as its first argument.
     */
    @Bean
    fun autoInstallHour() = RawJsonGenerator(
        "1.3.6.1.4.1.2213.59.1.20.7",
        "windows.software_updater.installation.automatic.hour"
    )

    @Bean
    fun autoInstallUnsignedUpdates() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.30",
        targetOid = "windows.software_updater.installation.automatic.allow_unsigned_updates",
        valueMapping = ONE_IS_TRUE
    )

    @Bean
    fun askUserBeforeRestart() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.8",
        targetOid = "windows.software_updater.installation.reboot.ask_user",
        valueMapping = ONE_IS_TRUE
    )

    /**
     * An anonymous subclass replaces only transformValue; the vararg targetOids is filled by
     * spreading a one-element array with the spread operator.
     */
    @Bean
    fun forceRestartIn() = object : IntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.9",
        targetOids = *arrayOf("windows.software_updater.installation.reboot.force_in")
    ) {
        // Hundredths of a second to whole hours, never less than one
        override fun transformValue(value: Long): Long {
            // 360000 is 3600 * 100, the hundredths of a second in one hour. Long division
            // truncates, so 540000 (1.5 hours) yields 1.
            val hours: Long = value / 360000

            // Any input under 360000, including zero and negatives, divides to 0 or less and is
            // raised to 1, so 100000 and -400000 both give 1 and the target never gets zero hours.
            return if (hours > 0L) {
                hours;
            } else {
                1;
            }
        }
    }

    /**
     * Reads the same OID as forceRestartIn; with a divisor of 100, an input of 540000 gives 5400
     * seconds, where forceRestartIn writes 1 hour.
     */
    @Bean
    fun forceRestartInSeconds() = DividingIntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.9",
        targetOid = "windows.software_updater.installation.reboot.force_in_seconds",
        divisor = 100
    )

    @Bean
    fun notifyAboutInstallation() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.10",
        targetOid = "windows.software_updater.installation.user_notification",
        valueMapping = ONE_IS_TRUE
    )

    @Bean
    fun overrideWsusUpdates() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.20.40",
        targetOid = "windows.software_updater.installation.override_wsus_updates",
        valueMapping = ONE_IS_TRUE
    )

    /**
     * 3600 * 100 is the same 360000 hundredths of a second per hour used in forceRestartIn, so
     * this period comes out in whole hours.
     */
    @Bean
    fun maximumRescanningPeriod() = DividingIntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.20",
        targetOid = "windows.software_updater.scanning.automatic.maximum_rescanning_period",
        divisor = 3600 * 100
    )

    @Bean
    fun scanOnSystemStartup() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.60.30",
        targetOid = "windows.software_updater.scanning.automatic.scanning_on_system_startup.enabled",
        valueMapping = ONE_IS_TRUE
    )

    /**
     * 60 * 100 is 6000 hundredths of a second per minute, so an input of 30000 gives 5.
     */
    @Bean
    fun scanningOnSystemStartupDelay() = DividingIntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.60.40",
        targetOid = "windows.software_updater.scanning.automatic.scanning_on_system_startup.delay",
        divisor = 60 * 100
    )

    @Bean
    fun scanningOnSystemStartupRandomizationInterval() = DividingIntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.60.40",
        targetOid = "windows.software_updater.scanning.automatic.scanning_on_system_startup.randomization_interval",
        divisor = 60 * 100
    )

    /**
     * BooleanGenerator here, like StringGenerator for scanning priority, is built from a target
     * path alone, with no source OID.
     */
    @Bean
    fun startTaskWhenAvailable() = BooleanGenerator(
        "windows.software_updater.installation.automatic.start_when_available"
    )

    @Bean
    fun allowInstallBeforeRestart() = BooleanGenerator(
        "windows.software_updater.installation.reboot.allow_to_work_when_reboot_requested"
    )

    @Bean
    fun excludeSecurityToolsFromScanning() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.70.10",
        targetOid = "windows.software_updater.scanning.exclude_updates.by_type.security_tools",
        valueMapping = ONE_IS_TRUE
    )

    @Bean
    fun excludeNonSecurityUpdatesFromScanning() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.70.20",
        targetOid = "windows.software_updater.scanning.exclude_updates.by_type.non_security_updates",
        valueMapping = ONE_IS_TRUE
    )

    @Bean
    fun excludeServicePacksFromScanning() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.30.70.30",
        targetOid = "windows.software_updater.scanning.exclude_updates.by_type.service_packs",
        valueMapping = ONE_IS_TRUE
    )

    @Bean
    fun manuallyInstallUnsignedUpdates() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.40.30",
        targetOid = "windows.software_updater.installation.manual.allow_unsigned_updates",
        valueMapping = ONE_IS_TRUE
    )

    /**
     * The divisor of 6000 gives minutes, so 90000 becomes 15.
     */
    @Bean
    fun cancelHangingUpdatesIn() = DividingIntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.50.20",
        targetOid = "windows.software_updater.installation.hanging_updates.cancel_in",
        divisor = 60 * 100
    )

    @Bean
    fun retryHangingUpdates() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.50.30",
        targetOid = "windows.software_updater.installation.hanging_updates.retry",
        valueMapping = mapOf(
            "0" to "never",
            "1" to "next_time",
            "2" to "next_day",
            "3" to "next_week",
            "4" to "next_month"
        )
    )

    @Bean
    fun ignoreRevocationCheckErrors() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.50.40",
        targetOid = "windows.software_updater.communication.ignore_revocation_server_offline_error",
        valueMapping = ONE_IS_TRUE
    )

    /**
     * 24 * 3600 * 100 is 8640000, the hundredths of a second in a day; the product is computed as
     * an Int and fits well below Int.MAX_VALUE.
     */
    @Bean
    fun removeInstallationLogEntriesAfter() = DividingIntegerGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.60.10",
        targetOid = "windows.software_updater.installation.log.remove_entries_after",
        divisor = 24 * 3600 * 100
    )

    @Bean
    fun swupUseHttpProxy() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.70.10",
        targetOid = "windows.software_updater.communication.use_http_proxy",
        valueMapping = mapOf(
            "0" to "no",
            "1" to "from_product_configuration",
            "2" to "user_defined"
        )
    )

    @Bean
    fun swupHttpProxy() = StringGenerator(
        "1.3.6.1.4.1.2213.59.1.70.20",
        "windows.software_updater.communication.user_defined_proxy"
    )

    /**
     * This map starts at code 1 and has no entry for 0, unlike swupUseHttpProxy above.
     */
    @Bean
    fun swupUsePmProxy() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.59.1.70.100",
        targetOid = "windows.software_updater.communication.use_pm_proxy",
        valueMapping = mapOf(
            "1" to "always",
            "2" to "if_possible",
            "3" to "never"
        )
    )

    /**
     * Built from a target path alone; it takes no source OID or column layout here.
     */
    @Bean
    fun swupScanningExclusions() = ExcludedSoftwareUpdatesGenerator(
        targetOid = "windows.software_updater.troubleshooting.scanning.exclude_updates"
    )

    @Bean
    fun swupScanningPriority() = StringGenerator(
        "windows.software_updater.scanning.priority"
    )

    @Bean
    fun userNotificationsBlockingProcess() = RawJsonGenerator(
        "windows.software_updater.installation.user_notifications.blocking_processes"
    )
}
