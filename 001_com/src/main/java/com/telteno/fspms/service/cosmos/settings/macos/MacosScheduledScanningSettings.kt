/*
 * Registers the macOS scheduled-scan generators as Spring beans. They cover an enabled key, a
 * frequency string, a start time, seven weekday keys and the month days. Each weekday bean targets
 * its own key under scan_frequency.weekly_frequency. Start time and month days use dedicated
 * generator classes that are built here with no key argument.
 */
package com.telteno.fspms.service.cosmos.settings.macos

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.MacosScheduledScanningMonthDaysGenerator
import com.telteno.fspms.service.cosmos.generators.custom.MacosScheduledScanningStartTimeGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class MacosScheduledScanningSettings {
    @Bean
    fun macScheduledScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.enabled")

    /**
     * Uses StringGenerator rather than RawJsonGenerator, so the frequency value goes through a
     * different generator type than the enabled flag and the weekday keys around it.
     */
    @Bean
    fun macScheduledScanningFrequency() = StringGenerator("macos.scheduled_scanning.scan_frequency.frequency")

    /**
     * Constructed without a key, unlike the neighbouring beans; whatever key it writes comes from
     * MacosScheduledScanningStartTimeGenerator itself.
     */
    @Bean
    fun macScheduledScanningStartTime() = MacosScheduledScanningStartTimeGenerator()

    @Bean
    fun macMondayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.monday")

    @Bean
    fun macTuesdayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.tuesday")

    @Bean
    fun macWednesdayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.wednesday")

    @Bean
    fun macThursdayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.thursday")

    @Bean
    fun macFridayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.friday")

    @Bean
    fun macSaturdayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.saturday")

    @Bean
    fun macSundayScanningEnabled() = RawJsonGenerator("macos.scheduled_scanning.scan_frequency.weekly_frequency.sunday")

    /**
     * Like the start time, built with no arguments, so nothing in this class ties it to a key.
     */
    @Bean
    fun macScheduledScanningMonthDays() = MacosScheduledScanningMonthDaysGenerator()
}
