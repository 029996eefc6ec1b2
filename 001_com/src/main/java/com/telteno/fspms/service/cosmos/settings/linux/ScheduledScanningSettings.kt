/*
 * Registers Spring beans for the Linux weekly scan schedule. A StringGenerator reads the time of
 * day and seven RawJsonGenerator beans read a per-day flag. Every key lives under
 * scheduled_scanning.weekly_schedule.
 */
package com.telteno.fspms.service.cosmos.settings.linux

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Each method's name becomes its bean name, so a generic name like timeOfDay must not be reused
 * elsewhere in the context.
 */
@Configuration
class ScheduledScanningSettings {

    @Bean
    fun timeOfDay() =
            StringGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.time_of_day")

    /**
     * Each day reads its own key independently; nothing in this class checks that at least one day
     * is enabled.
     */
    @Bean
    fun sundayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.sunday")

    @Bean
    fun mondayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.monday")

    @Bean
    fun tuesdayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.tuesday")

    @Bean
    fun wednesdayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.wednesday")

    @Bean
    fun thursdayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.thursday")

    @Bean
    fun fridayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.friday")

    @Bean
    fun saturdayScanningEnabled() =
            RawJsonGenerator("linux.linux_security.scheduled_scanning.weekly_schedule.saturday")

}
