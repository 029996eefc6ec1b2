/*
 * Registers beans for four general SharePoint settings under windows.microsoft.sharepoint.general:
 * the infected-file action through StringGenerator, is_broker through RawJsonGenerator, and the
 * concurrent-transaction count and maximum scan file size through IntegerGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.sharepoint

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SharepointGeneralSettings {
    @Bean
    fun sharepointActionOnInfectedFiles() = StringGenerator("windows.microsoft.sharepoint.general.action_on_infected_files")

    @Bean
    fun sharepointIsBroker() = RawJsonGenerator("windows.microsoft.sharepoint.general.is_broker")

    @Bean
    fun sharepointNumberOfConcurrentTransactions() = IntegerGenerator("windows.microsoft.sharepoint.general.number_of_concurrent_transactions")

    @Bean
    fun sharepointMaxFileSizeForScan() = IntegerGenerator("windows.microsoft.sharepoint.general.max_file_size_for_scan")

}
