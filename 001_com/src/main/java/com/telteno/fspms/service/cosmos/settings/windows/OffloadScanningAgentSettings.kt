/*
 * Declares Spring beans that turn offload scanning agent settings into
 * "windows.offload_scanning_agent" targets. Server names are read as strings, four timeouts are
 * each given a multiplier of 10, and two values go through RawJsonGenerator. The beans are
 * independent and need no call order.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.MultiplyingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class OffloadScanningAgentSettings {
  @Bean
  fun osaEnabled() = RawJsonGenerator(
    "windows.offload_scanning_agent.enabled"
  )

  @Bean
  fun osaMaxFileSize() = RawJsonGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.20.10",
    targetOid = "windows.offload_scanning_agent.max_file_size"
  )

  @Bean
  fun osaRtsTimeout() = MultiplyingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.20.20",
    targetOid = "windows.offload_scanning_agent.oas_timeout",
    multiplier = 10
  )

  @Bean
  fun osaOdsTimeout() = MultiplyingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.20.30",
    targetOid = "windows.offload_scanning_agent.ods_timeout",
    multiplier = 10
  )

  @Bean
  fun osaConnectionTimeout() = MultiplyingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.10.30",
    targetOid = "windows.offload_scanning_agent.connection_timeout",
    multiplier = 10
  )

  @Bean
  fun osaRestoreTimeout() = MultiplyingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.10.40",
    targetOid = "windows.offload_scanning_agent.restore_timeout",
    multiplier = 10
  )

  @Bean
  fun osaPrimaryServer() = StringGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.10.10",
    targetOid = "windows.offload_scanning_agent.primary_server"
  )

  @Bean
  fun osaBackupServer() = StringGenerator(
    sourceOid = "1.3.6.1.4.1.2213.74.1.10.15",
    targetOid = "windows.offload_scanning_agent.backup_server"
  )
}
