/*
 * Declares Spring beans for Windows web traffic scanning, browsing-protection content-type
 * filtering and excluded applications. Four array beans share one private column layout for
 * content-type lists, and each receives its own copy of the array. Two mapping beans read the same
 * source OID, one to derive an on/off flag and the other a scanning mode.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE_WRITER
import com.telteno.fspms.service.cosmos.generators.Property
import com.telteno.fspms.service.cosmos.generators.STRING_WRITER
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.column

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class WebTrafficScanningSettings {

    /**
     * This is the column layout for every content-type list. The description entry is built with
     * column(3, "") instead of a bare index like the three before it.
     */
    private val contentTypeProperties = arrayOf(
        Property(0, "active", ONE_IS_TRUE_WRITER),
        Property(1, "content_type", STRING_WRITER),
        Property(2, "filenameorextensions", STRING_WRITER),
        Property("description", STRING_WRITER, column(3, ""))
    )

    /**
     * Reads the same OID as wtsScanningOptions, and the map values are Booleans rather than
     * strings: codes 1, 2 and 3 all give true, and only 0 gives false.
     */
    @Bean
    fun wtsEnabled() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.12.1.114.2.10",
        "windows.web_traffic_scanning.enabled",
        mapOf("0" to false, "1" to true, "2" to true, "3" to true)
    )

    @Bean
    fun wtsScanningOptions() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.12.1.114.2.10",
        "windows.web_traffic_scanning.scanning_options",
        mapOf(
            "0" to "disabled",
            "1" to "only_included_content_types",
            "2" to "all_except_excluded_content_types",
            "3" to "all_content_types"
        )
    )

    /**
     * copyOf makes a new array for each bean, but the Property objects inside it stay shared, so
     * replacing an element affects only this bean while changing a Property would affect all four.
     */
    @Bean
    fun wtsIncludedContentTypes() = ArrayGenerator(
        "1.3.6.1.4.1.2213.12.1.114.2.15",
        "windows.web_traffic_scanning.included_content_types",
        contentTypeProperties.copyOf()
    )

    @Bean
    fun wtsExcludedContentTypes() = ArrayGenerator(
        "1.3.6.1.4.1.2213.12.1.114.2.16",
        "windows.web_traffic_scanning.excluded_content_types",
        contentTypeProperties.copyOf()
    )

    /**
     * This layout puts the enabled flag last, at column 2, whereas active is column 0 in the
     * content-type layout.
     */
    @Bean
    fun wtsExcludedApps() = ArrayGenerator(
        "1.3.6.1.4.1.2213.82.1.50",
        "windows.scanning_exclusions.excluded_applications.excluded_applications",
        arrayOf(
            Property(0, "application", STRING_WRITER),
            Property(1, "notes", STRING_WRITER),
            Property(2, "enabled", ONE_IS_TRUE_WRITER)
        )
    )

    /**
     * Keys are listed from 2 down to 0, and mapOf keeps that order, though lookups don't depend on
     * it. There is no code 3 here, unlike wtsScanningOptions.
     */
    @Bean
    fun blockWebContent() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.12.1.114.1.10",
        "windows.browsing_protection.content_type_filtering.block_web_content",
        mapOf(
            "2" to "all_except_excluded_content_types",
            "1" to "only_included_content_types",
            "0" to "disabled"
        )
    )

    @Bean
    fun blockedContentTypes() = ArrayGenerator(
        "1.3.6.1.4.1.2213.12.1.114.1.15",
        "windows.browsing_protection.content_type_filtering.included_content_types",
        contentTypeProperties.copyOf()
    )

    @Bean
    fun bypassedContentTypes() = ArrayGenerator(
        "1.3.6.1.4.1.2213.12.1.114.1.16",
        "windows.browsing_protection.content_type_filtering.excluded_content_types",
        contentTypeProperties.copyOf()
    )
}
